/*
 * Hosts the user area as action bar tabs for a profile view, a profile editor and an account page.
 * TabListener attaches each tab's fragment under its class name as tag. The editor tab stays
 * hidden except while an edit ActionMode runs. EditProfileMode swaps the editor in for the profile
 * tab, passes tab selections and the save action to mListener, and swaps back when the mode ends.
 * The selected tab index is written to UserData on pause and restored from saved state or the
 * arguments on creation.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.TabListener;

public class UserFragment extends CommunityFragment{
	
	/**
	 * Each key holds the argument bundle for one tab's fragment. onCreateView reads all three and
	 * the start tab from getArguments(), so the fragment must be given arguments.
	 */
	public final static String MY_ACCOUNT_BUNDLE_KEY = "myaccount";
	public final static String MY_PROFILE_BUNDLE_KEY = "myprofile";
	public final static String EDIT_MY_PROFILE_BUNDLE_KEY = "editmyprofile";
	
	public final static String SELECTED_TAB_KEY = "selectedTab";
	private final static String EDIT_MODE_KEY = "editmode";
	
	private ActionBar mActionBar;
	private ActionBarManager mActionBarManager;
	
	private ActionMode mEditMode;
	private boolean mIsInEditMode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View userView = inflater.inflate(R.layout.community_user_fragment, container, false);
	    
	    mActionBar = getSherlockActivity().getSupportActionBar();
	    mActionBarManager = new ActionBarManager(getSherlockActivity());
	    
	    // Tabs are added in index order: 0 profile, 1 editor, 2 account. Both profile tabs share
	    // one title because only one of them is shown at a time.
	    addTab(R.string.Mein_Profil, MyProfileFragment.class, getArguments().getBundle(MY_PROFILE_BUNDLE_KEY));
	    addTab(R.string.Mein_Profil, EditMyProfileFragment.class, getArguments().getBundle(EDIT_MY_PROFILE_BUNDLE_KEY));
	    addTab(R.string.Mein_Konto, MyAccountFragment.class, getArguments().getBundle(MY_ACCOUNT_BUNDLE_KEY));
	    
	    mActionBarManager.init(mActionBar);
	    
	    // With no saved state, or if edit mode was off when state was saved, the editor tab starts
	    // hidden. Otherwise edit mode is restarted with false, so the editor's profile is not
	    // replaced from UserData.
	    if(savedInstanceState == null || !savedInstanceState.getBoolean(EDIT_MODE_KEY, false)){
	    	mActionBarManager.hideABNavigationItem(mActionBar, EditMyProfileFragment.class.getName());
	    } else {
	    	activateEditMode(false);
	    }
	    
		int selectedTab = 0;
		if(savedInstanceState != null) {
			selectedTab = savedInstanceState.getInt(SELECTED_TAB_KEY, 0);
		} else selectedTab = getArguments().getInt(SELECTED_TAB_KEY, 0);
		
		// A negative or out-of-range index falls back to the first tab. For example, a stored 5
		// with three tabs selects 0.
		mActionBar.setSelectedNavigationItem(selectedTab < mActionBar.getTabCount() && selectedTab > -1 ? selectedTab : 0);
		
	    return userView;
	}
	
	/**
	 * The tag is the fragment class name used in addTab, such as
	 * MyProfileFragment.class.getName().
	 */
	public void selectTabByTag(String tag) {
		mActionBarManager.selectNavigationItem(mActionBar, tag);
	}
	
	public void activateEditMode(boolean reloadData) {
		mEditMode = getSherlockActivity().startActionMode(new EditProfileMode(reloadData));
	}
	
	public boolean isInEditMode(){
		return mIsInEditMode;
	}
	
	/**
	 * Returns true only when an edit mode was running and has been asked to finish.
	 * onDestroyActionMode then restores the tabs.
	 */
	public boolean finishEditMode(){
		if (isInEditMode()){
			mEditMode.finish();
			return true;
		} else return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Saves the index that onPause last wrote to UserData, not the action bar's current
		// selection.
		outState.putInt(SELECTED_TAB_KEY, UserData.getLastTabIndex());
		outState.putBoolean(EDIT_MODE_KEY, mIsInEditMode);
		super.onSaveInstanceState(outState);
	}
	
	private class EditProfileMode implements ActionMode.Callback {

		private boolean mReloadData;
		
		public EditProfileMode(boolean reloadData){
			mReloadData = reloadData;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mIsInEditMode = true;
			mode.getMenuInflater().inflate(R.menu.save_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mActionBarManager.hideABNavigationItem(mActionBar, MyProfileFragment.class.getName());
			mActionBarManager.showABNavigationItem(mActionBar, EditMyProfileFragment.class.getName());
			mActionBarManager.selectNavigationItem(mActionBar, EditMyProfileFragment.class.getName());
			// While editing, every tab selection is forwarded to mListener instead of being
			// handled here.
			mActionBarManager.setGlobalTabListener(new ActionBarManager.GlobalTabListener() {
				
				@Override
				public void onTabSelected(String tag) {
					mListener.changeTabRequest(tag);
				}
			});
			// Prepare can run again when the mode is invalidated. Clearing the flag loads
			// UserData.getUser() into the editor only once, so later runs do not overwrite edits.
			if(mReloadData) {
				EditMyProfileFragment emp = (EditMyProfileFragment) getFragmentManager().findFragmentByTag(EditMyProfileFragment.class.getName());
				emp.setProfile(new EditProfile(UserData.getUser()));
				mReloadData = false;
			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()){
			case R.id.save_menu_item: 
				mListener.onSaveProfileRequest();
				return true;
			default :
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Undoes onPrepareActionMode by removing the tab interception and showing the profile
			// tab in place of the editor.
			mIsInEditMode = false;
			mActionBarManager.setGlobalTabListener(null);
			mActionBarManager.hideABNavigationItem(mActionBar, EditMyProfileFragment.class.getName());
			mActionBarManager.showABNavigationItem(mActionBar, MyProfileFragment.class.getName());
		}		
	}
	
	@Override
	public void onPause() {
		
		// mActionBar is null if the view was never created. Index -1 means no tab is selected and
		// is not stored.
		if (mActionBar != null){
			int tabIndex = mActionBar.getSelectedNavigationIndex();
			if (tabIndex > -1) UserData.setLastTabIndex(tabIndex);
		}
		super.onPause();
	}
	
	private <T extends CommunityFragment> void addTab(int name, Class<T> page, Bundle args) {
	    ActionBar.Tab t = mActionBar.newTab().setText(name);
	    mActionBarManager.addABNavigationItem(
	    		t,
	    		new TabListener<T>(getSherlockActivity(), page.getName(), page, args));			    
	}
}
