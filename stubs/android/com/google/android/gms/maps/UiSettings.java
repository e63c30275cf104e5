// Stand-in for the map library's UiSettings, written from the app's use of it.
package com.google.android.gms.maps;

/**
 * Which controls the map shows and which gestures it accepts; all are on at first.
 */
public final class UiSettings {
	/**
	 * Nothing reads these flags, so unlike the library no zoom buttons show while this is on.
	 */
	private boolean mZoomControlsEnabled = true;
	private boolean mMyLocationButtonEnabled = true;
	private boolean mCompassEnabled = true;
	/** Scroll, zoom, tilt and rotate gestures. */
	private boolean mGesturesEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		mGesturesEnabled = enabled;
	}
}
