/*
 * Shows the current community user's profile in a WebView that a MyProfileTemplate fills, and adds
 * an edit action to the options menu. The template is created in onCreate, before the view exists,
 * because it is registered as the page loading listener of the web view client. It then fills the
 * page on each onNewUserProfile call. An edit request is passed on to mListener.
 */
package de.mirorix.community;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.MirorixWebViewClient;

/**
 * Profile tab of the user screen: shows the logged in user's profile page (MyProfileTemplate) and
 * offers to edit it, which switches the user screen into its edit mode.
 */
public class MyProfileFragment extends CommunityFragment {

	/**
	 * Item id of the edit action; onOptionsItemSelected tells it apart from other items by this
	 * value.
	 */
	private static final int MENU_EDIT = 1;

	private WebView mWebView;
	private MyProfileTemplate mTemplate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTemplate = new MyProfileTemplate(getActivity());
		setHasOptionsMenu(true);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MirorixWebViewClient webViewClient = new MirorixWebViewClient(getSherlockActivity());
		// links of the profile page are opened outside
		webViewClient.setOnlyLoadExternEnabled(true);
		// the profile image is loaded into the page once it has been loaded
		webViewClient.addPageLoadingListener(mTemplate);

		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(webViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);

		// The page is filled at once with the user that UserData.getUser returns, so it is not
		// blank when it is first shown.
		onNewUserProfile(UserData.getUser());

		return mWebView;
	}

	@Override
	public void onDestroyView() {
		// Destroyed before the superclass call, while the fragment still holds it, because this
		// fragment created it.
		mWebView.destroy();
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.Bearbeiten).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == MENU_EDIT) {
			// the edit page is filled with the current profile data
			mListener.onEditProfileRequest(true);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Shows the given profile, for instance after it has been saved.
	 */
	public void onNewUserProfile(CommunityUser user) {
		mTemplate.populateWebView(user, mWebView);
	}
}
