/*
 * Login screen that keeps its email, password and remember-data switch in one LoginData parcel.
 * The views are filled from saved state if present, otherwise from the fragment arguments,
 * otherwise from a fresh LoginData. Clicking login, or pausing the screen, first copies the
 * current view contents into mData and then passes mData to the listener. Saving state stores the
 * same parcel under the loginData key, and the options menu offers a new-password request.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.bundles.LoginData;
import de.mirorix.views.Switch;

public class LoginFragment extends CommunityFragment {
	
	private EditText mEmailEdit;
	private EditText mPasswordEdit;
	private Switch mKeepDataSwitch;
	private LoginData mData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is not invoked, and the new-password menu item
		// would not appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_login_fragment, container, false);
		mEmailEdit = (EditText) view.findViewById(R.id.community_login_email_edit);
		mPasswordEdit = (EditText) view.findViewById(R.id.community_login_password_edit);
		mKeepDataSwitch  =  (Switch) view.findViewById(R.id.community_login_keepdata_switch);			
		if (savedInstanceState != null) {
			loadFromBundle(savedInstanceState);
			}
		else {
			loadFromBundle(getArguments());			
			}		
		Button button = (Button) view.findViewById(R.id.community_login_login_button);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Called for its side effect of copying the fields into mData before mData is
				// handed over; the local Bundle is not used afterwards.
				fillBundle(bundle);
				mListener.onLoginRequest(mData);
				
			}			
		});	
		return view;		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.community_login_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        	case R.id.community_login_menu_password:
        		mListener.onNewPasswordRequest();
        		return true;
		}    	
        return false;
    }
	
	@Override
	public void onPause() {
		Bundle bundle = new Bundle();
		fillBundle(bundle);
		// Passes the latest field contents to the listener on every pause, so the listener holds
		// the current input whenever the screen is left.
		mListener.onSaveLoginBundleRequest(mData);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		fillBundle(outState);
		super.onSaveInstanceState(outState);
	}

	private void fillBundle(Bundle bundle) {
		// Skips everything when the views were never created, for example when state is saved
		// before onCreateView has run.
		if (mKeepDataSwitch != null) {
			mData.setRememberData(mKeepDataSwitch.isChecked());
			mData.setUser(mEmailEdit.getText().toString());
			mData.setPassword(mPasswordEdit.getText().toString());
			bundle.putParcelable("loginData", mData);
		}
	}
	
	private void loadFromBundle(Bundle bundle) {
		mData = (bundle != null) ? ((LoginData)bundle.getParcelable("loginData")) : new LoginData();
		mKeepDataSwitch.setChecked(mData.getKeepData());
		mEmailEdit.setText(mData.getUser());
		mPasswordEdit.setText(mData.getPassword());		
	}
	
}
