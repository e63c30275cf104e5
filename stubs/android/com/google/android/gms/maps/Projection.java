// Stand-in for the map library's Projection, written from the app's use of it.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between view pixels and positions for the camera and view size it was made with, using
 * the web Mercator projection of 256 pixel tiles: the world is 256 * 2^zoom pixels wide, the camera
 * target sits at the view centre and the bearing turns the map around it. Tilt is not drawn.
 */
public final class Projection {
	/** Width of one tile, and of the whole world at zoom 0, in pixels. */
	static final int TILE_SIZE = 256;
	/** Northernmost latitude of the square Mercator world. */
	private static final double MAX_LATITUDE = 85.0511287798066;

	private final LatLng mTarget;
	private final int mWidth;
	private final int mHeight;
	/** View pixels per world pixel at zoom 0. */
	private final double mScale;
	private final double mCos;
	private final double mSin;

	Projection(CameraPosition camera, int width, int height) {
		mTarget = camera.target;
		mWidth = width;
		mHeight = height;
		mScale = Math.pow(2, camera.zoom);
		mCos = Math.cos(Math.toRadians(camera.bearing));
		mSin = Math.sin(Math.toRadians(camera.bearing));
	}

	public LatLng fromScreenLocation(Point point) {
		double[] world = toWorld(point.x, point.y);
		return new LatLng(latitude(world[1]), longitude(world[0]));
	}

	/**
	 * Of the copies of the world side by side, the one nearest the camera target is used.
	 */
	public Point toScreenLocation(LatLng location) {
		double x = worldX(location.longitude) - worldX(mTarget.longitude);
		if (x > TILE_SIZE / 2) {
			x -= TILE_SIZE;
		} else if (x < -TILE_SIZE / 2) {
			x += TILE_SIZE;
		}
		x *= mScale;
		double y = (worldY(location.latitude) - worldY(mTarget.latitude)) * mScale;
		// turn back by the bearing
		double dx = x * mCos + y * mSin;
		double dy = -x * mSin + y * mCos;
		return new Point((int) Math.round(mWidth / 2.0 + dx), (int) Math.round(mHeight / 2.0 + dy));
	}

	public VisibleRegion getVisibleRegion() {
		double[][] corners = { toWorld(0, 0), toWorld(mWidth, 0), toWorld(0, mHeight), toWorld(mWidth, mHeight) };
		double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
		double north = Double.POSITIVE_INFINITY, south = Double.NEGATIVE_INFINITY;
		for (double[] corner : corners) {
			west = Math.min(west, corner[0]);
			east = Math.max(east, corner[0]);
			north = Math.min(north, corner[1]);
			south = Math.max(south, corner[1]);
		}
		LatLngBounds bounds;
		if (east - west >= TILE_SIZE) {
			// the view is wider than the world
			bounds = new LatLngBounds(new LatLng(latitude(south), -180), new LatLng(latitude(north), 180));
		} else {
			bounds = new LatLngBounds(new LatLng(latitude(south), longitude(west)),
					new LatLng(latitude(north), longitude(east)));
		}
		LatLng nearLeft = new LatLng(latitude(corners[2][1]), longitude(corners[2][0]));
		LatLng nearRight = new LatLng(latitude(corners[3][1]), longitude(corners[3][0]));
		return new VisibleRegion(nearLeft, nearRight, bounds);
	}

	/** World pixel (x, y) at zoom 0, not wrapped, under the given view pixel. */
	double[] toWorld(double viewX, double viewY) {
		double dx = viewX - mWidth / 2.0;
		double dy = viewY - mHeight / 2.0;
		double x = worldX(mTarget.longitude) + (dx * mCos - dy * mSin) / mScale;
		double y = worldY(mTarget.latitude) + (dx * mSin + dy * mCos) / mScale;
		return new double[] { x, y };
	}

	/** World pixel x at zoom 0 of a longitude, 0 at -180 and 256 at 180. */
	static double worldX(double longitude) {
		return (longitude + 180) / 360 * TILE_SIZE;
	}

	/** World pixel y at zoom 0 of a latitude, 0 in the north and 256 in the south. */
	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
	}

	/** Longitude of a world pixel x at zoom 0; the LatLng wraps it into -180..180. */
	static double longitude(double worldX) {
		return worldX / TILE_SIZE * 360 - 180;
	}

	/** Latitude of a world pixel y at zoom 0, kept within the world. */
	static double latitude(double worldY) {
		double y = Math.max(0, Math.min(TILE_SIZE, worldY));
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / TILE_SIZE))));
	}
}
