/*
 * Base fragment that casts the host activity to ICommunityActionListener on attach, failing with
 * the activity's name if it does not implement it, and clears the reference on detach, so
 * subclasses must check mListener for null.
 */
package de.mirorix.community;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

/** Abstract fragment referencing the ICommunityActionListener */

public abstract class CommunityFragment extends SherlockFragment {
	protected ICommunityActionListener mListener;
	
	/* Fragment Lifecycle *************************************************************************/

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ICommunityActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ICommunityActionListener");
		}
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

}
