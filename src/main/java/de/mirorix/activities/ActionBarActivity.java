package de.mirorix.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;

/**
 * Base of the screens with an action bar: title, home button, and the fragments shown in
 * R.id.fragment_container (each tagged with its class name).
 */
public class ActionBarActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Builds the screen with a window feature requested first, e.g.
	 * Window.FEATURE_INDETERMINATE_PROGRESS (5) for the progress indicator in the action bar.
	 */
	protected void onCreate(Bundle savedInstanceState, long windowFeature) {
		requestWindowFeature(windowFeature);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void setActionBarTitle(int resId) {
		getSupportActionBar().setTitle(resId);
	}

	public void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	public void hideActionBar() {
		getSupportActionBar().hide();
	}

	public void showActionBar() {
		getSupportActionBar().show();
	}

	public boolean isHomeMenu(MenuItem item) {
		return item.getItemId() == android.R.id.home;
	}

	/**
	 * Home pops the fragment back stack first and closes the screen when it is empty.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isHomeMenu(item)) {
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
			} else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Adds a fragment without a view, such as a backend fragment. */
	public void addFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().add(fragment, fragment.getClass().getName()).commit();
	}

	/**
	 * Shows the fragment as the first one: the back stack is cleared, and so are the tabs that the
	 * screen before may have put into the action bar.
	 */
	public void setAsFirstFragment(Fragment fragment) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD) {
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		FragmentManager manager = getSupportFragmentManager();
		manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		manager.beginTransaction().replace(R.id.fragment_container, fragment, fragment.getClass().getName()).commit();
	}

	/** Shows the fragment on top of the current one; back returns to it. */
	public void setFragment(Fragment fragment) {
		String tag = fragment.getClass().getName();
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, tag)
				.addToBackStack(tag).commit();
	}

	/** Goes back to the fragment of that class on the back stack. */
	public void setFragment(Class<? extends Fragment> fragmentClass) {
		getSupportFragmentManager().popBackStack(fragmentClass.getName(), 0);
	}

	@SuppressWarnings("unchecked")
	public <T extends Fragment> T getFragment(Class<T> fragmentClass) {
		return (T) getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
	}

	public void createAndShowDialog(int messageId) {
		new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(R.string.ok, null).show();
	}
}
