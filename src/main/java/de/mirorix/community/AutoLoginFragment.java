package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.bundles.LoginData;

/**
 * Handles the automatic login if a login to the community is requested before the remaining ui is initialized. 
 */
public class AutoLoginFragment extends CommunityFragment {
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_activity, container, false);
		
		// Checked only on first creation so the auto login request is not sent again after a
		// configuration change recreates the fragment.
		if(savedInstanceState == null) {
			LoginData loginData;
			
			if(getArguments() != null) {
				// handle login data from other activities
				loginData = getArguments().getParcelable("loginData");
			} else {
				// no arguments: use default login data
				loginData = new LoginData();
			}
						
			// Without an attached listener the request is dropped silently and no login happens.
			if(loginData.autoLogin() && mListener != null) {
				mListener.onAutoLoginRequest(loginData);
			}			
		}
		
		return view;
	}
}
