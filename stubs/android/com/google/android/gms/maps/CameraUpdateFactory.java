// Stand-in for the map library's CameraUpdateFactory, written from the app's use of it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate((camera, width, height) -> position);
	}

	/** Moves the target, keeping zoom, tilt and bearing. */
	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate((camera, width, height) -> new CameraPosition(latLng, camera.zoom, camera.tilt, camera.bearing));
	}

	/** Moves the target and sets the zoom, keeping tilt and bearing. */
	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate((camera, width, height) -> new CameraPosition(latLng, zoom, camera.tilt, camera.bearing));
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate((camera, width, height) -> new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing));
	}

	/**
	 * Centres the bounds in the map view at the largest zoom that shows them whole, leaving
	 * padding pixels free at every side; north up and no tilt. Applying it throws
	 * IllegalStateException while the map view has not been laid out yet (zero size).
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate((camera, width, height) -> {
			if (width == 0 || height == 0) {
				throw new IllegalStateException("map size is 0: the map view has not been laid out yet");
			}
			return fit(bounds, width, height, padding);
		});
	}

	/**
	 * Like {@link #newLatLngBounds(LatLngBounds, int)}, but fits the bounds into an area of the
	 * given size in pixels instead of the map view, so it works before layout.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
		return new CameraUpdate((camera, mapWidth, mapHeight) -> fit(bounds, width, height, padding));
	}

	private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
		double west = Projection.worldX(bounds.southwest.longitude);
		double east = Projection.worldX(bounds.northeast.longitude);
		if (east < west) {
			// the bounds cross the 180th meridian
			east += Projection.TILE_SIZE;
		}
		double north = Projection.worldY(bounds.northeast.latitude);
		double south = Projection.worldY(bounds.southwest.latitude);
		// each zoom level doubles the pixels; a single point gives an infinite zoom, which the
		// map limits to its largest
		double zoomX = log2(Math.max(1, width - 2 * padding) / (east - west));
		double zoomY = log2(Math.max(1, height - 2 * padding) / (south - north));
		LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
		return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0, 0);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
