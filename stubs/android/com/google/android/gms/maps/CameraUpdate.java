// Stand-in for the map library's CameraUpdate, written from the app's use of it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera change made by {@link CameraUpdateFactory}, applied by {@link GoogleMap#moveCamera} and
 * {@link GoogleMap#animateCamera}.
 */
public final class CameraUpdate {

	/** Works out the new camera from the current one and the map view's size in pixels. */
	interface Change {
		CameraPosition apply(CameraPosition camera, int width, int height);
	}

	private final Change mChange;

	CameraUpdate(Change change) {
		mChange = change;
	}

	CameraPosition apply(CameraPosition camera, int width, int height) {
		return mChange.apply(camera, width, height);
	}
}
