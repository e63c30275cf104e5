// Stand-in for the ad request of Google Play services' ads library, which is not served here.
package com.google.android.gms.ads;

/**
 * An ad request, made by its {@link Builder}. The stand-in serves no ads, so a request carries
 * nothing.
 */
public final class AdRequest {

	/** Error code reported when the request succeeded but no ad was available. */
	static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	/**
	 * Builds an {@link AdRequest}.
	 */
	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
