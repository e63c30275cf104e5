// Stand-in for the dialog listener of the old Facebook Android SDK (com.facebook.android), which is not served here.
package com.facebook.android;

import android.os.Bundle;

/**
 * Receives the outcome of {@link Facebook#authorize}.
 */
public abstract class BaseDialogListener {

	/**
	 * The dialog completed; values holds what the service answered, e.g. the access token.
	 */
	public abstract void onComplete(Bundle values);

	public abstract void onFacebookError(FacebookError e);

	public abstract void onError(DialogError e);

	public abstract void onCancel();
}
