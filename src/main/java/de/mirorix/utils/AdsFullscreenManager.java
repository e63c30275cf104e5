/*
 * Counts how often an activity creates this manager, keeping the count in that activity's private
 * preferences, and on every tenth creation requests an interstitial ad. The constructor reads,
 * bumps, possibly resets and saves the count. The ad loads asynchronously, and its listener shows
 * it on load or logs the error code.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdsFullscreenManager {

	private static final int LAUNCH_COUNT_TILL_AD_DISPLAY = 10;
	private static final String ADS_ACTIVITY_LAUNCH_COUNTER = "AdsFullscreenManagerLaunchCounter";

	private InterstitialAd mInterstitial;

	public AdsFullscreenManager(final Activity activity) {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);

		int counter = prefs.getInt(ADS_ACTIVITY_LAUNCH_COUNTER, 0);

		// Pre-increment counts this launch first: a stored 9 becomes 10, reaches the threshold,
		// triggers the ad and is saved as 0; a stored 3 is saved as 4.
		if (++counter >= LAUNCH_COUNT_TILL_AD_DISPLAY) {
			showFullscreenAd(activity);

			counter = 0;
		}

		prefs.edit().putInt(ADS_ACTIVITY_LAUNCH_COUNTER, counter).commit();
	}

	/**
	 * Requests and displays a fullscreen ad.
	 */
	private void showFullscreenAd(final Activity activity) {
		// Create the interstitial.
		mInterstitial = new InterstitialAd(activity);
		mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Create ad listener.
		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Handle the error.
				Log.e(getClass(), "Failed to receive. Error code: " + errorCode);
			}

			@Override
			public void onAdLoaded() {
				// Show the ad.
				mInterstitial.show();
			}
		});

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading the interstitial.
		mInterstitial.loadAd(adRequest);
	}

}
