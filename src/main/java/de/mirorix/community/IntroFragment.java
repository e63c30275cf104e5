/*
 * Entry screen with two buttons that forward to the inherited community listener: one asks to
 * register as a new member, the other to log in as an existing member. The fragment keeps no state
 * of its own beyond the inflated view.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public class IntroFragment extends CommunityFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_intro_fragment, container, false);
		Button registerButton = (Button) view.findViewById(R.id.community_intro_register_button);
		registerButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					mListener.onRegisterAsNewMemberRequest();							
				}			
		});
		Button loginButton = (Button) view.findViewById(R.id.community_intro_login_button);
		loginButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					mListener.onLoginForMembersRequest();
				}			
		});
		return view;
	}
}
