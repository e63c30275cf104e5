/*
 * Extends the text button with a centered icon that fills the whole frame, and moves the inherited
 * label to the bottom edge with normal weight. The constructor reads the icon from index 4 of the
 * Common styleable and a flag from index 0 of AdacIconButton. It then calls setDisplayTextEnabled,
 * which shows or hides the label and pads the icon to match. Subclasses reach the icon through the
 * protected mImageView.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.DimensionUtils;

public class ADACIconButton extends ADACTextButton {
	protected ImageView mImageView;
	private boolean mDisplayText;

	public ADACIconButton(Context context) {
		this(context, null, 0);
	}

	public ADACIconButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ADACIconButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);       
		// Move Text Button to bottom
		((FrameLayout.LayoutParams)mTextView.getLayoutParams()).gravity = Gravity.BOTTOM;
		// Unset Text Button bold style
		mTextView.setTypeface(null, Typeface.NORMAL);
		
		// Created before the attributes are read because setDisplayTextEnabled pads this view and
		// would fail on a null mImageView.
		mImageView = new ImageView(context);
		
		TypedArray aCommon = context.getTheme().obtainStyledAttributes(attrs, de.mirorix.alpregio.TirolerWanderhotels.R.styleable.Common, 0, 0);
		TypedArray aAdacBtn = context.getTheme().obtainStyledAttributes(attrs, de.mirorix.alpregio.TirolerWanderhotels.R.styleable.AdacIconButton, 0, 0);	
		try {
			Drawable image = aCommon.getDrawable(4);
			if (image != null) {
				mImageView.setImageDrawable(image);
			}
			// The label stays hidden unless the attribute is explicitly true.
			boolean displayButtonText = aAdacBtn.getBoolean(0, false);
			setDisplayTextEnabled(displayButtonText);
		} finally {
			aCommon.recycle();
		}

		// Added after the label, so it draws on top of it within the frame; the CENTER scale type
		// keeps the drawable unscaled in the middle.
		addView(mImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mImageView.setScaleType(ScaleType.CENTER);
	}
	
	/**
	 * When text is shown, the sides get 10dp, the top 12dp and the bottom 26dp, keeping the icon
	 * clear of the bottom-aligned label.
	 */
	protected void setDefaultImageViewPadding() {
		int paddingSide = DimensionUtils.dpToPx(getContext(), 10);
		mImageView.setPadding(paddingSide, DimensionUtils.dpToPx(getContext(), 12), paddingSide, DimensionUtils.dpToPx(getContext(), 26));
	}

	public void setImageDrawable(Drawable drawable) {
		mImageView.setImageDrawable(drawable);
	}

	public void setImageResource(int resId) {
		mImageView.setImageResource(resId);
	}

	public ImageView getIconImageView() {
		return mImageView;
	}

	public void setDisplayTextEnabled(boolean enabled) {
		mDisplayText = enabled;
		if (mDisplayText) {
			mTextView.setVisibility(TextView.VISIBLE);
			setDefaultImageViewPadding();
		} else {
			mTextView.setVisibility(TextView.GONE);
			// Without text, all four sides get 35dp, so the icon is centered in the whole button.
			int padding = DimensionUtils.dpToPx(getContext(), 35);
			mImageView.setPadding(padding, padding, padding, padding);
		}
	}
}
