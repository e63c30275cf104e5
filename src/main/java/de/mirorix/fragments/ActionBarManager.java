/*
 * Keeps an ordered list of navigation entries, each pairing an action-bar tab with a TabListener
 * identified by a fragment tag. A boolean resource decides whether the entries appear as tabs or
 * as a drop-down list. Entries are registered with addABNavigationItem before init builds the bar,
 * and hiding or showing an entry rebuilds it through init. In list mode the manager is itself the
 * navigation callback and swaps fragments in R.id.realtabcontent, remembering the selected entry's
 * index in the full list. A shared GlobalTabListener is pushed to every entry's listener, and
 * handleHomeAsUp decides whether the home button pops the back stack or leaves the activity.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;

import java.util.ArrayList;
import java.util.List;

public class ActionBarManager implements ActionBar.OnNavigationListener {

	/**
	 * Handed to each entry's TabListener through setGlobalTabListener, both for entries already
	 * registered and for entries added later.
	 */
	public interface GlobalTabListener {
		public void onTabSelected(String fragmentTag);
	}

	private int mHomeId;
	private final Activity mActivity;
	private final boolean mSpinnerNavigation;
	private final boolean mShowAppLogo;
	private boolean mNavigationHidden;
	/**
	 * Index into mABNavigationItems, not a spinner position; -1 until the first list selection, so
	 * the first selection detaches nothing.
	 */
	private int mCurrentSelection = -1;
	private final List<ActionBarNavigationItem> mABNavigationItems;
	private GlobalTabListener mGlobalTabListener;

	public ActionBarManager(Activity hostingActivity) {
		try {
			mHomeId = android.R.id.home;
		} catch (Exception e) {
			e.printStackTrace();
			mHomeId = android.R.id.home;
		}
		// Both resource flags are read once, so the navigation style and logo choice stay fixed
		// for this manager's lifetime.
		mSpinnerNavigation = hostingActivity.getResources().getBoolean(R.bool.actionbar_use_spinner_navigation);
		mShowAppLogo = hostingActivity.getResources().getBoolean(R.bool.actionbar_show_applogo);
		mNavigationHidden = false;
		mABNavigationItems = new ArrayList<ActionBarNavigationItem>();
		mActivity = hostingActivity;
	}

	/**
	 * Sets up the navigation (spinner or tabs) and the home button of the action bar.
	 */
	public void init(ActionBar actionBar) {
		// With no registered entries no navigation is built and the mode is left unchanged, but
		// home-as-up and the logo setting are still applied.
		if (mActivity != null && mABNavigationItems.size() > 0) {
			if (mSpinnerNavigation)
				enableSpinnerNavigation(actionBar);
			else
				enableTabNavigation(actionBar);
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		// eliminate the logo from actionbar when disabled
		if (!mShowAppLogo) 
			actionBar.setLogo(new ColorDrawable(0));
	}

	private void enableTabNavigation(ActionBar actionBar) {
		// Tabs are removed first so that repeated init calls after hiding or showing entries do
		// not add duplicates.
		actionBar.removeAllTabs();
		// While navigation is hidden the tabs are still added, so showNavigation can switch back
		// to tab mode without rebuilding.
		if (mNavigationHidden)
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		else
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (ActionBarNavigationItem navItem : mABNavigationItems) {
			if (navItem.mVisible)
				actionBar.addTab(navItem.mTab);
		}
	}

	private void enableSpinnerNavigation(ActionBar actionBar) {
		if (mNavigationHidden)
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		else
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Only visible entries get spinner rows, so positions differ from list indexes: for
		// entries A, B (hidden), C the spinner shows [A, C] and position 1 means C.
		List<String> fragmentNames = new ArrayList<String>();
		for (ActionBarNavigationItem navItem : mABNavigationItems) {
			if (navItem.mVisible)
				fragmentNames.add(navItem.mTab.getText().toString());
		}
		// A new adapter is made on every call and setListNavigationCallbacks replaces the previous
		// one.
		SpinnerAdapter mSpinnerAdapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_spinner_dropdown_item, fragmentNames);
		actionBar.setListNavigationCallbacks(mSpinnerAdapter, this);
	}

	public void setGlobalTabListener(GlobalTabListener globalTabListener) {
		mGlobalTabListener = globalTabListener;
		for (ActionBarNavigationItem navItem : mABNavigationItems) {
			navItem.mTabListener.setGlobalTabListener(mGlobalTabListener);
		}
	}

	/**
	 * Only the mode changes; entries, tabs and adapter are kept, so showNavigation restores them
	 * without init.
	 */
	public void hideNavigation(ActionBar actionBar) {
		mNavigationHidden = true;
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	public void showNavigation(ActionBar actionBar) {
		mNavigationHidden = false;
		if (mSpinnerNavigation)
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		else
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	public void addABNavigationItem(ActionBar.Tab tab, TabListener<?> tabListener) {
		// The tab's tag is set to the fragment tag, linking the tab to the fragment it shows.
		tab.setTag(tabListener.getFragmentTag());
		ActionBarNavigationItem abNavigationItem = new ActionBarNavigationItem(tab, tabListener);
		// Copies whatever global listener is currently set, which is null if setGlobalTabListener
		// has not been called yet.
		abNavigationItem.mTabListener.setGlobalTabListener(mGlobalTabListener);
		mABNavigationItems.add(abNavigationItem);
	}

	public boolean containsABNavigationItem(ActionBar actionBar, String fragmentTag) {
		for (ActionBarNavigationItem navItem : mABNavigationItems) {
			if (navItem.mTabListener.getFragmentTag().equals(fragmentTag))
				return true;
		}
		return false;
	}

	public List<String> getFragmentsTags() {
		List<String> fragmentTags = new ArrayList<String>();
		for (ActionBarNavigationItem navItem : mABNavigationItems) {
			fragmentTags.add(navItem.mTabListener.getFragmentTag());
		}
		return fragmentTags;
	}

	/**
	 * Returns false whenever navigation is hidden as a whole, even if the entry itself is visible.
	 */
	public boolean containsAndShowsABNavigationItem(ActionBar actionBar, String fragmentTag) {
		if (!mNavigationHidden) {
			for (ActionBarNavigationItem navItem : mABNavigationItems) {
				if (navItem.mVisible && navItem.mTabListener.getFragmentTag().equals(fragmentTag))
					return true;
			}
		}
		return false;
	}

	/**
	 * Only the first entry with a matching tag changes; init rebuilds the bar whether or not any
	 * entry matched.
	 */
	public void hideABNavigationItem(ActionBar actionBar, String fragmentTag) {
		for (ActionBarNavigationItem navItem : mABNavigationItems) {
			if (navItem.mTabListener.getFragmentTag().equals(fragmentTag)) {
				navItem.mVisible = false;
				break;
			}
		}
		init(actionBar);
	}

	public void showABNavigationItem(ActionBar actionBar, String fragmentTag) {
		for (ActionBarNavigationItem navItem : mABNavigationItems) {
			if (navItem.mTabListener.getFragmentTag().equals(fragmentTag)) {
				navItem.mVisible = true;
				break;
			}
		}
		init(actionBar);
	}

	/**
	 * i counts visible entries before the current one, giving its position in the bar: for A, B
	 * (hidden), C, selecting C passes A (i becomes 1), skips B, and selects position 1.
	 */
	public void selectNavigationItem(ActionBar actionBar, String fragmentTag) {
		int i = 0;
		for (ActionBarNavigationItem navItem : mABNavigationItems) {
			if (navItem.mTabListener.getFragmentTag().equals(fragmentTag)
					&& i < actionBar.getNavigationItemCount()) {
				actionBar.setSelectedNavigationItem(i);
			}
			if (navItem.mVisible)
				i++;
		}
	}

	/**
	 * Builds one fragment transaction: detach the previously selected fragment, then add or attach
	 * the new one, and commit.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// check recent selected navigation
		FragmentTransaction ft = ((SherlockFragmentActivity) mActivity).getSupportFragmentManager()
				.beginTransaction();
		if (mCurrentSelection != -1) {
			// Positions come from the spinner, which skips hidden items, so they are mapped to
			// indexes into the full list before use.
			TabListener<?> prevTabListener = mABNavigationItems.get(mCurrentSelection).mTabListener;
			if (prevTabListener.getFragment() != null) {
				ft.detach(prevTabListener.getFragment());
			}
		}

		// check new selected navigation
		int itemIndex = toItemIndex(itemPosition);
		TabListener<?> newTabListener = mABNavigationItems.get(itemIndex).mTabListener;
		// On an entry's first selection its fragment is instantiated from the listener's class and
		// arguments, added under its tag and stored in the listener, so later selections only
		// attach it.
		if (newTabListener.getFragment() == null) {
			Fragment newFragment = Fragment.instantiate(mActivity, newTabListener.getFragmentClass().getName(),
					newTabListener.getFragmentArgs());
			ft.add(R.id.realtabcontent, newFragment, newTabListener.getFragmentTag());
			newTabListener.setFragment(newFragment);
		} else {
			ft.attach(newTabListener.getFragment());
		}
		ft.commit();
		// Stores the list index rather than itemPosition, since the next call uses it directly
		// with mABNavigationItems.get.
		mCurrentSelection = itemIndex;
		return true;
	}

	/**
	 * Converts a position among visible entries into an index in the full list; for A, B (hidden),
	 * C, position 1 returns 2. If no visible entry has that position, the position itself is
	 * returned.
	 */
	private int toItemIndex(int position) {
		int visible = 0;
		for (int i = 0; i < mABNavigationItems.size(); i++) {
			if (mABNavigationItems.get(i).mVisible) {
				if (visible == position)
					return i;
				visible++;
			}
		}
		return position;
	}

	public int getHomeId() {
		return mHomeId;
	}

	/**
	 * Returns true, consuming the event, only when the item is the home button.
	 */
	public boolean handleHomeAsUp(MenuItem item) {
		if (item.getItemId() == mHomeId) {
			if (mActivity instanceof SherlockFragmentActivity) {
				FragmentManager fragmentManager = ((SherlockFragmentActivity) mActivity).getSupportFragmentManager();
				// Pops one back-stack entry if there is any; only with an empty back stack is the
				// activity left.
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStack();
				} else {
					// An activity started with data (a deep link) and without the
					// "mirorixIntentFilter" extra has no own task history, so MainActivity is
					// started with CLEAR_TOP before finishing.
					if (mActivity.getIntent().getData() != null
							&& !mActivity.getIntent().getBooleanExtra("mirorixIntentFilter",
									false)) {
						Intent i = new Intent(mActivity, MainActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mActivity.startActivity(i);
						mActivity.finish();
					} else {
						mActivity.finish();
					}
				}
			} else {
				// Without a support fragment manager there is no back stack to pop, so the same
				// deep-link check decides directly.
				if (mActivity.getIntent().getData() != null
						&& !mActivity.getIntent().getBooleanExtra("mirorixIntentFilter", false)) {
					Intent i = new Intent(mActivity, MainActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.startActivity(i);
					mActivity.finish();
				} else {
					mActivity.finish();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * One navigation entry; each new entry starts visible.
	 */
	private class ActionBarNavigationItem {

		private ActionBar.Tab mTab;
		private TabListener<?> mTabListener;
		private boolean mVisible;

		public ActionBarNavigationItem(ActionBar.Tab tab, TabListener<?> tabListener) {
			super();
			mTab = tab;
			mTabListener = tabListener;
			// Wiring the tab's listener here means every registered tab reports its selection to
			// its own TabListener.
			mTab.setTabListener(mTabListener);
			mVisible = true;
		}
	}

}
