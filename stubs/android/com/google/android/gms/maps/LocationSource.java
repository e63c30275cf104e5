// Stand-in for the map library's LocationSource, written from the app's use of it.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Supplies the positions of the map's my-location layer. The map activates the source while that
 * layer is enabled and deactivates it when the layer is turned off or the source replaced.
 */
public interface LocationSource {

	/** Receives each new position for the map. */
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
