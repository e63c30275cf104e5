// Stand-in for the full-screen ad of Google Play services' ads library, which is not served here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen ad that never loads: every {@link #loadAd(AdRequest)} reports
 * {@link AdRequest#ERROR_CODE_NO_FILL} to the listener, and {@link #show()} has nothing to show.
 * The stand-in keeps the ad unit of each request, as the ad service would see the requests.
 */
public final class InterstitialAd {

	/** The ad unit ids of the requests made in this process, in their order. */
	private static final List<String> sRequests = new ArrayList<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private String mAdUnitId;
	private AdListener mAdListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	/**
	 * Starts a request; its outcome reaches the listener later on the main thread, as a failure
	 * with {@link AdRequest#ERROR_CODE_NO_FILL}.
	 */
	public void loadAd(AdRequest adRequest) {
		synchronized (sRequests) {
			// A null ad unit id is recorded as it is. The library instead throws
			// IllegalStateException when loadAd comes before setAdUnitId.
			sRequests.add(mAdUnitId);
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (mAdListener != null) {
					mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	/**
	 * Does nothing, as no ad is ever loaded.
	 */
	public void show() {
	}

	/**
	 * @return the ad unit ids of the interstitials requested so far in this process, oldest first
	 */
	public static List<String> requests() {
		synchronized (sRequests) {
			return new ArrayList<String>(sRequests);
		}
	}
}
