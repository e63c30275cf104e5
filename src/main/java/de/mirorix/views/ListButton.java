/*
 * A list row built from an inflated layout with a clickable inner layout, a main text, an optional
 * sub text and a divider. Click listener and tag calls are redirected to the inner layout rather
 * than this view. From XML, Common indices 0 to 5 supply the text, sub text, background selector,
 * divider, and left and right images. The images get bounds sized in display units before being
 * set as compound drawables.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public class ListButton extends LinearLayout {
	private LinearLayout mButton;
	private View mDivider;
	private TextView mItemTextView;
	private TextView mSubItemTextView;
	
	
	public ListButton(Context context) {
		super(context);
		init(context);
	}

	public ListButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute path first runs the plain init so the child views exist before attributes
		// are applied.
		init(context, attrs);
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		// The listener goes to the inner layout, so the view passed to onClick is that layout,
		// which also holds the tag from setTag.
		mButton.setOnClickListener(listener);
	}
	
	public void setText(String text) {
		mItemTextView.setText(text);
	}
	
	public void setSubText(String subText) {
		// Null or empty text does nothing, and no method hides the sub text again once it is
		// shown.
		if (subText != null && !subText.equals("")) {
			mSubItemTextView.setText(subText);			
			mSubItemTextView.setVisibility(VISIBLE);
			// Removes the main text's bottom padding and minimum height and aligns it to the
			// bottom, making room for the sub text line.
			mItemTextView.setPadding(mItemTextView.getPaddingLeft(), mItemTextView.getPaddingTop(), mItemTextView.getPaddingRight(), 0);
			mItemTextView.setMinimumHeight(0);
			mItemTextView.setGravity(Gravity.BOTTOM);
		}
	}
	
	public void setRightImage(int imageRes) {
		// 0 means no image. The left slot is passed as null, which replaces any left image set
		// from XML.
		if (imageRes != 0) {
			Drawable rightImage = getResources().getDrawable(imageRes);
			setImageBounds(rightImage, 50);
			mItemTextView.setCompoundDrawables(null, null, rightImage, null);
		}
	}
	
	@Override
	public void setTag(Object tag) {
		mButton.setTag(tag);
	}
	
	@Override
	public Object getTag() {
		return mButton.getTag();
	}
		
	private void init(Context context, AttributeSet attrs) {
		init(context);
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Common);

		String text = a.getString(0);
		String subtext = a.getString(1);
 		Drawable selector = a.getDrawable(2);
 		Drawable divider = a.getDrawable(3);
 		Drawable leftImage = a.getDrawable(4);
 		Drawable rightImage = a.getDrawable(5);
	
		a.recycle();

		if (text != null) {
			setText(text);
		}
		
		if (subtext != null) {
			setSubText(subtext);
		}
		
		// setBackground exists only from API 16; older versions use setBackgroundDrawable. A null
		// selector clears the background.
		if (Build.VERSION.SDK_INT >= 16) {
			mButton.setBackground(selector);
		} else {
			mButton.setBackgroundDrawable(selector);
		}
		
		if (divider != null) {
			if (Build.VERSION.SDK_INT >= 16) {
				mDivider.setBackground(divider);
			} else {
				mDivider.setBackgroundDrawable(divider);
			}
		}
		
		if (leftImage != null || rightImage != null) {
			// XML images use 35 units, while setRightImage uses 50.
			setImageBounds(leftImage, 35);
			setImageBounds(rightImage, 35);
			mItemTextView.setCompoundDrawables(leftImage, null, rightImage, null);
		}
	}
	
	private void setImageBounds(Drawable image, int size) {
		if (image != null) {
			int width = dpToPx(size);
			// The horizontal bound is size converted to pixels, and the vertical bound scales it
			// by the intrinsic height over width. Example: 35 at xdpi 320 gives 70 px, so a 100 by
			// 50 image gets bounds 0, 0, 70, 35.
			width = (int) (width * ((float)image.getIntrinsicHeight()/(float)image.getIntrinsicWidth()));
			image.setBounds(0, 0, dpToPx(size), width);
		}
	}
	
	private void init(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_button_view, this, true);
		mButton = (LinearLayout)view.findViewById(R.id.list_button_layout);
		mItemTextView = (TextView)view.findViewById(R.id.list_button_item);
		mSubItemTextView = (TextView)view.findViewById(R.id.list_button_sub_item);
		mDivider = view.findViewById(R.id.list_button_divider);
	}
	
	private int dpToPx(int dp) {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();		
		// Scales by horizontal dots per inch over DENSITY_DEFAULT (160). Example: xdpi 320 gives a
		// factor of 2, so 10 becomes 20 px.
		int px = Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}
}
