// Stand-in for the banner view of Google Play services' ads library, which is not served here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner view of the requested {@link AdSize} that shows nothing. No ad service is asked, so
 * every {@link #loadAd(AdRequest)} reports {@link AdRequest#ERROR_CODE_NO_FILL} to the listener.
 */
public class AdView extends View {

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private String mAdUnitId;
	private AdSize mAdSize;
	private AdListener mAdListener;
	private boolean mDestroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
		requestLayout();
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	/**
	 * Starts a request; its outcome reaches the listener later on the main thread, as a failure
	 * with {@link AdRequest#ERROR_CODE_NO_FILL}.
	 */
	public void loadAd(AdRequest adRequest) {
		// The library throws IllegalStateException when the ad size or ad unit id was not set
		// before loadAd. This stub checks neither and never reads the ad unit id.
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDestroyed && mAdListener != null) {
					mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	/**
	 * Drops pending reports; the view is not used afterwards.
	 */
	public void destroy() {
		mDestroyed = true;
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAdSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		int width = Math.round(mAdSize.getWidth() * density);
		int height = Math.round(mAdSize.getHeight() * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}
