// Stand-in for the ad listener of Google Play services' ads library, which is not served here.
package com.google.android.gms.ads;

/**
 * Receives the outcome of an ad request. Every callback does nothing unless overridden.
 */
public abstract class AdListener {

	/**
	 * Called when an ad has been received.
	 */
	public void onAdLoaded() {
	}

	/**
	 * Called when no ad could be received.
	 * 
	 * @param errorCode the reason, e.g. {@link AdRequest#ERROR_CODE_NO_FILL}
	 */
	public void onAdFailedToLoad(int errorCode) {
	}
}
