/*
 * Exposes a position both in degrees and as integer microdegrees for clustering.
 */
package de.mirorix.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface IClusterable {
	public LatLng asLatLng();
	public LatLngE6 asLatLngE6();
}
