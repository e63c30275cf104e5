package de.mirorix.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * Holds a coordinate as integer millionths of a degree and converts to and from LatLng.
 */
public class LatLngE6 {

	public final int latitude;
	public final int longitude;

	public LatLngE6(int latitude, int longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public LatLngE6(LatLng p) {
		// The cast truncates toward zero, so 1.2345678 becomes 1234567.
		this.latitude = (int) (p.latitude*1e6);
		this.longitude = (int) (p.longitude*1e6);
	}

	protected LatLng toLatLng() {
		return new LatLng(latitude/1e6, longitude/1e6);
	}
}
