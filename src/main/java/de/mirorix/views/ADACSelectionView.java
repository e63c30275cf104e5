/*
 * Combines a title, a selection text and a square button whose class depends on the AdacView type
 * attribute. Type 1 gives a non-clickable icon button, type 2 a selection button, and any other
 * value a non-clickable text button. For type 2, taps anywhere on the view are forwarded to the
 * button, and the view listens to it so each selected entry's title becomes the selection text.
 * The menu, selection and image methods forward to the button only when it has the matching class
 * and otherwise do nothing.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.iconnav.ADACUtils;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.views.ADACSelectionButton.ADACSelectionButtonListener;

public class ADACSelectionView extends FrameLayout implements ADACSelectionButtonListener {
	private TextView mTextViewTitle;
	private TextView mTextViewSelection;
	private ADACTextButton mButton;

	public ADACSelectionView(Context context) {
		this(context, null, 0);
	}

	public ADACSelectionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ADACSelectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		View view = LayoutInflater.from(context).inflate(R.layout.adac_selection_view, this, true);
		mTextViewTitle = (TextView) view.findViewById(R.id.adac_selection_view_textview_title);
		mTextViewSelection = (TextView) view.findViewById(R.id.adac_selection_view_textview_selection);
		
		FrameLayout btnContainer = (FrameLayout) view.findViewById(R.id.adac_selection_view_btn);
		
		// The side length from ADACUtils is applied to both the container and the button, so the
		// button fills its square slot.
		int size = ADACUtils.getGridItemSize(context);
		btnContainer.getLayoutParams().width = size;
		btnContainer.getLayoutParams().height = size;
		
		TypedArray aCommon = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Common, 0, 0);
		TypedArray aAdac = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdacView, 0, 0);
		
		try {
			// Common index 0 is the title; without it, the title view is hidden.
			String title = aCommon.getString(0);
			if (title != null) {
				mTextViewTitle.setText(title);
			} else {
				mTextViewTitle.setVisibility(GONE);
			}
			
			// AdacView index 0 is the initial selection text; without it, that view is hidden.
			String selectionText = aAdac.getString(0);
			if (selectionText != null) {
				mTextViewSelection.setText(selectionText);
			} else {
				mTextViewSelection.setVisibility(GONE);
			}

			Drawable image = aCommon.getDrawable(4);

			// A missing type attribute falls back to 0, which reaches the default text button.
			int type = aAdac.getInteger(1, 0);
			switch (type) {
				case 1:
					mButton = new ADACIconButton(context);
					// Marked non-clickable so the button does not take presses away from the
					// surrounding view.
					mButton.setClickable(false);
					if (image != null) {
						((ADACIconButton)mButton).setImageDrawable(image);
					}
					break;

				case 2:
					// The selection button's own constructor installs a click listener that
					// advances the selection.
					mButton = new ADACSelectionButton(context);
					((ADACSelectionButton)mButton).setImageDrawable(image);
					((ADACSelectionButton)mButton).addSelectionListener(this);
					// Forwarding through performClick lets a tap anywhere on this view advance the
					// selection.
					setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mButton.performClick();
						}
					});
					break;

				default:
					mButton = new ADACTextButton(context);
					mButton.setClickable(false);
					break;
			}
		} finally {
			aCommon.recycle();
			aAdac.recycle();
			// Runs in finally after both arrays are recycled, attaching whichever button the
			// switch created at size by size pixels.
			btnContainer.addView(mButton, new FrameLayout.LayoutParams(size, size));
		}
	}
	
	public void setNavigationMenu(NavigationItem menu) {
		if (mButton instanceof ADACSelectionButton) {
			((ADACSelectionButton)mButton).setNavigationMenu(menu);
		}
	}

	public void setSelectedItemIndex(int index) {
		if (mButton instanceof ADACSelectionButton) {
			((ADACSelectionButton)mButton).setSelectedItemIndex(index);
		}
	}

	public int getSelectedItemIndex() {
		if (mButton instanceof ADACSelectionButton) {
			return ((ADACSelectionButton)mButton).getSelectedItemIndex();
		}
		return -1;
	}

	public void addSelectionListener(ADACSelectionButtonListener listener) {
		if (mButton instanceof ADACSelectionButton) {
			((ADACSelectionButton)mButton).addSelectionListener(listener);
		}
	}

	public void removeSelectionListener(ADACSelectionButtonListener listener) {
		if (mButton instanceof ADACSelectionButton) {
			((ADACSelectionButton)mButton).removeSelectionListener(listener);
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		mTextViewSelection.setPressed(pressed);
		mTextViewTitle.setPressed(pressed);
		// Pressed state is passed to both texts and the button, so their selectors highlight
		// together.
		mButton.setPressed(pressed);
	}

	/**
	 * Works for all three button types, since each one extends ADACTextButton.
	 */
	public void setButtonText(String text) {
		mButton.setText(text);
	}
	
	public void setTitleText(String text) {
		// Null hides the title; any other text sets it and makes it visible again.
		if (text != null) {
			mTextViewTitle.setText(text);
			mTextViewTitle.setVisibility(VISIBLE);
		} else {
			mTextViewTitle.setVisibility(GONE);
		} 
	}

	public void setSelectionText(String text) {
		if (text != null) {			
			mTextViewSelection.setText(text);
			mTextViewSelection.setVisibility(VISIBLE);
		} else {
			mTextViewSelection.setVisibility(GONE);
		}
	}

	public void setImageResource(int resId) {
		if (mButton instanceof ADACIconButton) {
			((ADACIconButton)mButton).setImageResource(resId);
		}
	}

	public void setImageDrawable(Drawable image) {
		if (mButton instanceof ADACIconButton) {
			((ADACIconButton)mButton).setImageDrawable(image);
		}
	}

	public ImageView getIconImageView() {
		if (mButton instanceof ADACIconButton) {
			return ((ADACIconButton)mButton).getIconImageView();
		}
		return null;
	}

	@Override
	public void onSelected(int index, NavigationItem selectedItem) {
		// Called by the selection button after each selection. It copies the entry's title into
		// the selection text and makes that text visible.
		setSelectionText(selectedItem.getTitle());
	}
}
