/*
 * Implements ActionBar.TabListener for one tab by adding, detaching and attaching a single
 * fragment that its tag identifies. The fragment is created from its class and arguments on the
 * first selection and is reused afterwards. A fragment restored under the same tag is taken over
 * in the constructor. An optional global listener hears of each selection before the fragment is
 * shown.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.TirolerWanderhotels.R;

/**
 * Shows the fragment of one action bar tab in R.id.realtabcontent: created on its first
 * selection, detached when another tab is selected and attached again on return.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {

	private final SherlockFragmentActivity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	private final Bundle mArgs;
	/**
	 * Null until the tab is first selected, unless a fragment with mTag was restored; setFragment
	 * may replace it.
	 */
	private Fragment mFragment;
	private ActionBarManager.GlobalTabListener mGlobalTabListener;

	public TabListener(SherlockFragmentActivity activity, String tag, Class<T> clz) {
		this(activity, tag, clz, null);
	}

	public TabListener(SherlockFragmentActivity activity, String tag, Class<T> clz, Bundle args) {
		mActivity = activity;
		mTag = tag;
		mClass = clz;
		mArgs = args;
		// A fragment restored with the activity is taken over and hidden until its tab is selected.
		mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		// Only attached fragments are detached, so a restored fragment that is already detached
		// stays as it is; onTabSelected attaches it again.
		if (mFragment != null && !mFragment.isDetached()) {
			mActivity.getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
		}
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// The screen hears of the tab first, so that the fragment shows what it updated.
		if (mGlobalTabListener != null) {
			mGlobalTabListener.onTabSelected(mTag);
		}
		if (mFragment == null) {
			mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
			// Added at once where that can be (not while the fragment manager is busy with another
			// transaction), so that the screen finds the tab's fragment by its tag right after
			// selecting the tab: the action bar commits ft only after this call returns.
			FragmentManager manager = mActivity.getSupportFragmentManager();
			manager.beginTransaction().add(R.id.realtabcontent, mFragment, mTag).commit();
			try {
				manager.executePendingTransactions();
			} catch (IllegalStateException busy) {
				// the transaction runs with the manager's next round
			}
		} else {
			ft.attach(mFragment);
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		if (mFragment != null) {
			// Detaching keeps the fragment and its state in the manager, so selecting the tab
			// again attaches the same instance instead of creating a new one.
			ft.detach(mFragment);
		}
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	public String getFragmentTag() {
		return mTag;
	}

	public Fragment getFragment() {
		return mFragment;
	}

	public void setFragment(Fragment fragment) {
		mFragment = fragment;
	}

	public Class<T> getFragmentClass() {
		return mClass;
	}

	public Bundle getFragmentArgs() {
		return mArgs;
	}

	public void setGlobalTabListener(ActionBarManager.GlobalTabListener globalTabListener) {
		mGlobalTabListener = globalTabListener;
	}
}
