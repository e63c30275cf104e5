/*
 * Button frame holding one centered FontFitTextView label. The label is bold, single-line and
 * ellipsized at the end, with a color state list and a starting size from the fontfittextview_max
 * dimension. The constructor then applies Common index 0 as the text when present. Subclasses
 * restyle the label through the protected mTextView.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.DimensionUtils;

public class ADACTextButton extends ADACButton {
    protected TextView mTextView;

    public ADACTextButton(Context context) {
        this(context, null, 0);
    }

    public ADACTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ADACTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextView = new FontFitTextView(context);
        int padding = DimensionUtils.dpToPx(context, 5);
        // Pads 5dp on the left, right and bottom, with no top padding.
        mTextView.setPadding(padding, 0, padding, padding);
        mTextView.setSingleLine(true);
        mTextView.setHorizontallyScrolling(true);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setTextColor(context.getResources().getColorStateList(R.color.list_text_selector));
        mTextView.setGravity(Gravity.CENTER);
        // Uses the pixel unit because getDimension already returns pixels; a scaled unit would
        // convert them a second time.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.fontfittextview_max));
        mTextView.setTypeface(null, Typeface.BOLD);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Common, 0, 0);

        try {
            String text = a.getString(0);
            if (text != null) {
                mTextView.setText(text);
            }
        } finally {
            a.recycle();
        }
        // The label wraps its content and is centered; ADACIconButton later changes this gravity
        // to BOTTOM.
        addView(mTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

}
