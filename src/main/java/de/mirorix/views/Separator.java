/*
 * Shows a captioned divider inflated from separator_view into this LinearLayout. When it is built
 * from XML, the caption comes from the first attribute of the Common styleable. If that attribute
 * is absent, the layout's own caption text stays.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public class Separator extends LinearLayout {

    private TextView mCaption;

    public Separator(Context context) {
        super(context);
        init(context);
    }

    public Separator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflation comes first because it is what sets mCaption, which the attribute text is
        // written to.
        init(context);
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.Common);
        // index 0: caption text
        String text = attributes.getString(0);
        attributes.recycle();

        if (text != null) {
            mCaption.setText(text);
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.separator_view, this, true);
        mCaption = (TextView) view.findViewById(R.id.separator_caption);
    }

}
