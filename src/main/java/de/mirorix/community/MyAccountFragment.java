/*
 * Account screen with an old-password field, a new-password view with a repeat entry, a newsletter
 * switch, and change-password and logout buttons. Field values travel in Bundles under the public
 * keys declared here, which EntityFactory also reads to build the change-password body. On first
 * creation the switch starts from the subscribe argument, otherwise from saved state, and each
 * user toggle is forwarded to the listener. Logout clears the password fields before asking the
 * listener to log out.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.views.PasswordView;
import de.mirorix.views.Switch;

public class MyAccountFragment extends CommunityFragment {

	private Switch mSubscribeSwitch;

	private PasswordView mPasswordView;

	private EditText mOldPasswordEdit;
	
	/**
	 * These Bundle keys are shared by the saved state and the change-password Bundle;
	 * SUBSCRIBE_KEY is also read from the fragment arguments.
	 */
	public static final String OLD_PASSWORD_KEY = "oldPassword";
	public static final String PASSWORD_KEY = "password";
	public static final String PASSWORD_REPEATED_KEY = "passwordRepeated";
	public static final String SUBSCRIBE_KEY = "subscribe";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_myaccount_fragment, container, false);
		mOldPasswordEdit = (EditText) view.findViewById(R.id.community_account_old_password_edit);
		mPasswordView = (PasswordView) view.findViewById(R.id.community_account_password_view);
		mSubscribeSwitch = (Switch) view.findViewById(R.id.community_account_subscribe_switch);
		if (savedInstanceState != null) {
			loadFromBundle(savedInstanceState);
		}
		else {
			// On first creation getArguments must be non-null, and a missing subscribe entry reads
			// as false.
			updateNewsletter(getArguments().getBoolean(SUBSCRIBE_KEY));	
		}
		Button changePassword = (Button) view.findViewById(R.id.community_account_change_password_button);
		changePassword.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Bundle passwordBundle = new Bundle();
			    fillBundle(passwordBundle);
			    mListener.onChangePasswordRequest(passwordBundle);
			}
		});		
		Button logout = (Button) view.findViewById(R.id.community_account_logout_button);
		logout.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// The fields are cleared first, so no typed passwords remain in them once the
				// logout request is made.
				clearInput();
				mListener.onLogoutRequest();
			}
		});		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {		
		fillBundle(outState);
		super.onSaveInstanceState(outState);
	}
	
	public void clearInput() {
		mOldPasswordEdit.setText("");
		mPasswordView.setPassword("");
		mPasswordView.setPasswordRepeated("");
	}
	
	public void updateNewsletter(boolean subscribeNewsletter) {
		if (mSubscribeSwitch != null) {
			// The listener is detached while the state is set, so a programmatic change, such as
			// restoring state, does not send a subscribe request. It is reattached afterwards so
			// that user toggles reach the listener again.
			mSubscribeSwitch.setOnCheckedChangeListener(null);
			mSubscribeSwitch.setChecked(subscribeNewsletter);
			mSubscribeSwitch.setOnCheckedChangeListener(createSubscriptionListener());
		}
	}

	private CompoundButton.OnCheckedChangeListener createSubscriptionListener() {
		return new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mListener.onSubscribeNewsletter(isChecked);				
			}
		};
	}
	
	private void fillBundle(Bundle bundle) {
		// Guarded because state can be saved when the views have not been inflated.
		if (mOldPasswordEdit != null) {
			bundle.putString(OLD_PASSWORD_KEY, mOldPasswordEdit.getText().toString());
			bundle.putString(PASSWORD_KEY, mPasswordView.getPassword());
			bundle.putString(PASSWORD_REPEATED_KEY, mPasswordView.getPasswordRepeated());
			bundle.putBoolean(SUBSCRIBE_KEY, mSubscribeSwitch.isChecked());		
		}
	}
	
	private void loadFromBundle(Bundle bundle) {
		mOldPasswordEdit.setText(bundle.getString(OLD_PASSWORD_KEY));
		mPasswordView.setPassword(bundle.getString(PASSWORD_KEY));
		mPasswordView.setPasswordRepeated(bundle.getString(PASSWORD_REPEATED_KEY));
		updateNewsletter(bundle.getBoolean(SUBSCRIBE_KEY));		
	}
}
