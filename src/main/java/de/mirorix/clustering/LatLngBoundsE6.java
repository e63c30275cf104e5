package de.mirorix.clustering;

/**
 * A rectangle in microdegrees whose longitude range may cross the antimeridian.
 */
public class LatLngBoundsE6 {
	
	protected LatLngE6 southwest;
	protected LatLngE6 northeast;
	
	public LatLngBoundsE6(LatLngE6 southwest, LatLngE6 northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
	public int getLatSpan() {
		return northeast.latitude - southwest.latitude;
	}
	public int getLngSpan() {
		// When the southwest longitude exceeds the northeast one, the span wraps: 170e6 to -170e6
		// gives 360e6 - 170e6 - 170e6 = 20e6.
		if(southwest.longitude > northeast.longitude)
			return 360000000 + northeast.longitude - southwest.longitude;
		else
			return northeast.longitude - southwest.longitude;
	}
	public boolean contains(LatLngE6 p) {
		boolean contained = false;
		if(p.latitude >= southwest.latitude && p.latitude <= northeast.latitude) {
			// In the wrapped case a point only needs to lie east of southwest or west of
			// northeast.
			if(southwest.longitude > northeast.longitude)
				contained = (southwest.longitude <= p.longitude || p.longitude <= northeast.longitude);
			else
				contained = (southwest.longitude <= p.longitude && p.longitude <= northeast.longitude);
		}
		return contained;
	}

}
