// Stand-in for the map library's LatLng (a geographic position), written from the app's use of it.
package com.google.android.gms.maps.model;

/**
 * Immutable position in degrees. The latitude is clamped to -90..90 and the longitude wrapped into
 * -180..180.
 */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// A longitude of exactly 180 stays 180 here, while the library stores it as -180.
		this.latitude = Math.max(-90, Math.min(90, latitude));
		// e.g. 190 becomes -170 and -200 becomes 160; values inside the range stay as given
		this.longitude = longitude >= -180 && longitude <= 180 ? longitude
				: ((longitude + 180) % 360 + 360) % 360 - 180;
	}
}
