/*
 * Inflates the welcome screen and sends taps on its confirmation button to mListener, which
 * requests that a confirmation be sent.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.views.ListButton;

public class WelcomeFragment extends CommunityFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View welcomeView = inflater.inflate(R.layout.community_welcome_fragment, container, false);
		
		ListButton listButton = (ListButton) welcomeView.findViewById(R.id.welcome_request_confirmation);
		listButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onSendConfirmationRequest();
			}
		});
		
		return welcomeView;
	}
}
