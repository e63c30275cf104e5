/*
 * Icon button that cycles through the entries of a NavigationItem menu. Each click calls
 * selectNext, which advances the index modulo the menu size and hands it to setSelectedItemIndex.
 * That method loads the entry's icon and title and notifies every registered listener. Cycling and
 * the arrow indicator only take effect for menus with more than one entry.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ADACSelectionButton extends ADACIconButton {
		
	/**
	 * Called after each accepted selection with the new index and the entry at that index.
	 */
	public static interface ADACSelectionButtonListener {
		public void onSelected(int index, NavigationItem selectedItem);
	}
	
	private ImageView mImageViewSelectIndicator;
	private List<ADACSelectionButtonListener> mListeners;
	private NavigationItem mNavigationMenu;
	private int mCurrentSelection;

	public ADACSelectionButton(Context context) {
		this(context, null, 0);
	}

	public ADACSelectionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ADACSelectionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		boolean z = (mImageView != null);
		Log.e(getClass(), "s constructor: " + z);
		
		mListeners = new ArrayList<ADACSelectionButton.ADACSelectionButtonListener>();
		// -1 means nothing is selected yet, so the first selectNext increments it to 0.
		mCurrentSelection = -1;
		// Add select indicator
		mImageViewSelectIndicator = new ImageView(context);
		mImageViewSelectIndicator.setVisibility(View.GONE);
		mImageViewSelectIndicator.setImageResource(de.mirorix.alpregio.TirolerWanderhotels.R.drawable.iconnav_btn_pfeile_links_rechts);
		mImageViewSelectIndicator.setScaleType(ScaleType.CENTER_CROP);
		// Added last, so it draws above the icon and the label. It stays hidden until a menu with
		// more than one entry is set.
		addView(mImageViewSelectIndicator);
		
		// Add listener
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectNext();
			}
		});
	}
	
	public void addSelectionListener(ADACSelectionButtonListener listener) {
		// Duplicates are ignored, so a listener hears each selection once.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void removeSelectionListener(ADACSelectionButtonListener listener) {
		mListeners.remove(listener);
	}
	
	/**
	 * A menu with more than one entry advances the selection at once, landing on 0 on a fresh
	 * button. A null or single-entry menu leaves the indicator and the index untouched.
	 */
	public void setNavigationMenu(NavigationItem menu) {
		mNavigationMenu = menu;
		if (mNavigationMenu != null && mNavigationMenu.size() > 1) {			
			mImageViewSelectIndicator.setVisibility(VISIBLE);
			selectNext();
		}
	}
	
	public void selectNext() {
		if (mNavigationMenu != null && mNavigationMenu.size() > 1) {
			// Example: with 3 entries and the selection at 2, the index becomes 3 and then 0,
			// wrapping to the first entry.
			mCurrentSelection++;
			mCurrentSelection %= mNavigationMenu.size();			
			setSelectedItemIndex(mCurrentSelection);
		}
	}
	
	public void setSelectedItemIndex(int index) {
		// Out-of-range indices and menus with fewer than two entries are ignored without notifying
		// any listener.
		if (mNavigationMenu != null && mNavigationMenu.size() > 1 && 
			index >= 0 && index < mNavigationMenu.size()) {
			
			mCurrentSelection = index;			
			NavigationItem selected = mNavigationMenu.getNavigationItem(mCurrentSelection);				
			// Entries with an asset icon supply a Drawable; the others supply a resource id.
			if (selected.hasAssetIcon()) {
				mImageView.setImageDrawable(selected.getDrawableIcon(getContext()));
			} else {
				mImageView.setImageResource(selected.getIconResourceId());
			}
			
			mTextView.setText(selected.getTitle());
			
			for (ADACSelectionButtonListener listener : mListeners) {
				if (listener != null) {
					listener.onSelected(mCurrentSelection, selected);
				}
			}
		}
	}	
	
	public NavigationItem getSelectedItem() {
		// Before any selection the index is -1, which this check rejects so null is
		// returned.
		if (mNavigationMenu != null && mCurrentSelection >= 0 && mCurrentSelection < mNavigationMenu.size()) {
			return mNavigationMenu.getNavigationItem(mCurrentSelection);
		}
		return null;
	}
	
	public int getSelectedItemIndex() {
		// Returns -1 before any selection, because the stored -1 passes through, and also when the
		// stored index does not fit the current menu.
		if (mNavigationMenu != null && mCurrentSelection < mNavigationMenu.size()) {
			return mCurrentSelection;
		}
		return -1;
	}
}
