/*
 * Read-only latitude and longitude pair; both are 0.0 until filled.
 */
package de.mirorix.objects;

/**
 * Starting point of a tour in degrees.
 */
public class StartingPoint {

	private double lat;
	private double lon;

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
