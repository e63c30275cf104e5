/*
 * Holds, for its subclasses, the navigation menu, the item click listener and the divider colour
 * that the hosting code sets through the setters; none of them is checked for null here.
 */
package de.mirorix.iconnav;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.navigation.NavigationItem;
import de.mirorix.navigation.NavigationItemsHelper;

/**
 * Base of the fragments that show a navigation menu; the hosting activity hands in the menu,
 * the click listener and the divider colour before the view is created.
 */
public abstract class NavigationFragment extends SherlockFragment {

	protected NavigationItem mNavigationMenu;
	protected NavigationItemsHelper.NavigationItemClickListener mNavigationItemClickListener;
	/** Colour resource id of the dividers; 0 keeps the layout's own. */
	private int mDividerColor;

	public void setNavigationMenu(NavigationItem navigationMenu) {
		mNavigationMenu = navigationMenu;
	}

	public void setNavigationItemClickListener(NavigationItemsHelper.NavigationItemClickListener listener) {
		mNavigationItemClickListener = listener;
	}

	public void setDividerColor(int dividerColorId) {
		mDividerColor = dividerColorId;
	}

	/**
	 * Subclasses read the colour through this getter because the field is private.
	 */
	public int getDividerColor() {
		return mDividerColor;
	}
}
