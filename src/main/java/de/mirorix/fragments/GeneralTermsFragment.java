/*
 * Shows the general terms, loaded from a bundled HTML asset into a web view, and tells the host
 * activity that they were accepted when the user taps the web view. The host must implement the
 * nested listener interface; onAttach enforces this and onDetach drops the reference.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.AssetLoaderTask;

public class GeneralTermsFragment extends SherlockFragment {
	
	private IGeneralTermsAcceptedListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_general_terms, container, false);
		
		WebView generalTerms = (WebView) view.findViewById(R.id.general_terms_webview);
		// The asset name and the target web view go to the loader task, which fills the view.
		new AssetLoaderTask(getActivity()).load("oa_agb.html", generalTerms);
		
		generalTerms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mListener is set in onAttach and cleared in onDetach, so a tap while the
				// fragment is attached reaches the activity.
				mListener.onGeneralTermsAccepted();
			}
		});
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (IGeneralTermsAcceptedListener) activity;
		} catch (ClassCastException e) {
			// The exception is rethrown with a message naming the activity, so the missing
			// interface shows up clearly at attach time.
			throw new ClassCastException(activity.toString()
					+ " must implement IGeneralTermsAcceptedListener");
		}
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}
	
	public interface IGeneralTermsAcceptedListener {
		public void onGeneralTermsAccepted();
	}

}
