// Stand-in for the ad size of Google Play services' ads library, which is not served here.
package com.google.android.gms.ads;

/**
 * The size of a banner ad in density independent pixels.
 */
public final class AdSize {

	/** The standard banner, 320 x 50 dp. */
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	private AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	int getWidth() {
		return mWidth;
	}

	int getHeight() {
		return mHeight;
	}
}
