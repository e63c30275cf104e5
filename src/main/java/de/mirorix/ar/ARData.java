/*
 * Holds the augmented reality state as static fields behind one lock: the marker list, the user's
 * location, the screen-to-world rotation matrix, the range and the camera's view angles. Sensor
 * and location callbacks write this state while the drawing code reads it, so the getters for the
 * list and the matrix return copies. Markers get their distance and direction here whenever they
 * are added or the location changes, so callers need no separate update step. reset returns
 * everything to the startup values.
 */
package de.mirorix.ar;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * State shared by the augmented reality classes: the user's location, the device orientation, the
 * camera's view angles, the visible range and the markers to draw.
 */
public final class ARData {

	/** View angles assumed until the camera reports its own, in degrees. */
	private static final float DEFAULT_HORIZONTAL_VIEW_ANGLE = 60f;
	private static final float DEFAULT_VERTICAL_VIEW_ANGLE = 45f;

	/**
	 * One monitor guards every field, so a location update and a change to the marker list never
	 * interleave.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Markers are kept in insertion order. contains and removeAll compare them with equals.
	 */
	private static final List<ARMarker> sMarkers = new ArrayList<ARMarker>();
	/**
	 * Null until the first location arrives. Markers added while it is null are not positioned
	 * here.
	 */
	private static Location sCurrentLocation = null;
	/** Maps screen coordinates (x right, y up, z out of the screen) to east, north and up. */
	private static final float[] sRotationMatrix = new float[9];
	/** Range in km beyond which markers are not drawn. */
	private static float sRadius = AugmentedReality.MAX_ZOOM;
	private static String sZoomLevel = null;
	private static int sZoomProgress = 0;
	/** View angles of the camera along its sensor's long and short side, in degrees. */
	private static float sHorizontalViewAngle = DEFAULT_HORIZONTAL_VIEW_ANGLE;
	private static float sVerticalViewAngle = DEFAULT_VERTICAL_VIEW_ANGLE;

	static {
		// The matrix starts as the identity, where screen x, y and z equal east, north and up,
		// until the sensors report.
		setIdentity(sRotationMatrix);
	}

	private ARData() {
	}

	/**
	 * Returns a copy of the markers, so it can be walked while markers are added elsewhere.
	 */
	public static List<ARMarker> getMarkers() {
		synchronized (LOCK) {
			return new ArrayList<ARMarker>(sMarkers);
		}
	}

	/**
	 * Adds the markers not there yet (markers compare by name) and places them relative to the
	 * current location.
	 */
	public static void addMarkers(Collection<ARMarker> markers) {
		synchronized (LOCK) {
			// Duplicates within the argument are also skipped, because the first copy is already
			// in sMarkers when the second is checked.
			for (ARMarker marker : markers) {
				if (!sMarkers.contains(marker)) {
					// Without a location, the marker keeps whatever its constructor computed.
					if (sCurrentLocation != null) {
						marker.calcRelativePosition(sCurrentLocation);
					}
					sMarkers.add(marker);
				}
			}
		}
	}

	public static void removeMarkers(Collection<ARMarker> markers) {
		synchronized (LOCK) {
			// Markers that are not in the list are ignored.
			sMarkers.removeAll(markers);
		}
	}

	/**
	 * Forgets markers, location, orientation and settings, as before the first use.
	 */
	public static void reset() {
		synchronized (LOCK) {
			sMarkers.clear();
			sCurrentLocation = null;
			setIdentity(sRotationMatrix);
			sRadius = AugmentedReality.MAX_ZOOM;
			sZoomLevel = null;
			sZoomProgress = 0;
			sHorizontalViewAngle = DEFAULT_HORIZONTAL_VIEW_ANGLE;
			sVerticalViewAngle = DEFAULT_VERTICAL_VIEW_ANGLE;
		}
	}

	public static Location getCurrentLocation() {
		synchronized (LOCK) {
			return sCurrentLocation;
		}
	}

	/**
	 * Sets the user's location and moves every marker's distance and direction along with it.
	 */
	public static void setCurrentLocation(Location location) {
		synchronized (LOCK) {
			sCurrentLocation = location;
			// This runs under the lock, so addMarkers cannot slip in a marker that misses the new
			// location.
			for (ARMarker marker : sMarkers) {
				marker.calcRelativePosition(location);
			}
		}
	}

	/**
	 * Returns a copy of the 3x3 rotation matrix (row-major) from screen to world coordinates.
	 */
	public static float[] getRotationMatrix() {
		synchronized (LOCK) {
			// A copy is returned so the reader never sees the sensor callback halfway through
			// writing the next matrix.
			return sRotationMatrix.clone();
		}
	}

	public static void setRotationMatrix(float[] rotationMatrix) {
		synchronized (LOCK) {
			// Only the first nine values are copied, so the caller may reuse its array. The
			// argument must hold at least nine values.
			System.arraycopy(rotationMatrix, 0, sRotationMatrix, 0, 9);
		}
	}

	/** Range in km. */
	public static float getRadius() {
		synchronized (LOCK) {
			return sRadius;
		}
	}

	/** Sets the range in km beyond which markers are not drawn. */
	public static void setRadius(float radius) {
		synchronized (LOCK) {
			sRadius = radius;
		}
	}

	/** Keeps the range as shown to the user, e.g. "50". */
	public static void setZoomLevel(String zoomLevel) {
		synchronized (LOCK) {
			sZoomLevel = zoomLevel;
		}
	}

	/** Keeps the zoom bar's position. */
	public static void setZoomProgress(int zoomProgress) {
		synchronized (LOCK) {
			sZoomProgress = zoomProgress;
		}
	}

	public static float getHorizontalViewAngle() {
		synchronized (LOCK) {
			return sHorizontalViewAngle;
		}
	}

	public static float getVerticalViewAngle() {
		synchronized (LOCK) {
			return sVerticalViewAngle;
		}
	}

	/**
	 * Sets the camera's view angles in degrees, along its sensor's long and short side.
	 */
	public static void setViewAngles(float horizontal, float vertical) {
		synchronized (LOCK) {
			sHorizontalViewAngle = horizontal;
			sVerticalViewAngle = vertical;
		}
	}

	private static void setIdentity(float[] matrix) {
		for (int i = 0; i < 9; i++) {
			// Indices 0, 4 and 8 form the diagonal of a row-major 3x3 matrix.
			matrix[i] = (i % 4 == 0) ? 1f : 0f;
		}
	}
}
