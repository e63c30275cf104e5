/*
 * Read-only holder with no constructor and no setters; ascent and descent are whole numbers, while
 * the two altitudes are doubles.
 */
package de.mirorix.objects;

/**
 * Ascent and descent of a tour in metres, with its lowest and highest altitude.
 */
public class Elevation {

	private int ascent;
	private int descent;
	private double minAltitude;
	private double maxAltitude;

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public double getMinAltitude() {
		return minAltitude;
	}

	public double getMaxAltitude() {
		return maxAltitude;
	}
}
