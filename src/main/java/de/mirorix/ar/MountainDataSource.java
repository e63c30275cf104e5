/*
 * Loads mountain peaks from a local database around the current location and turns the visible
 * ones into MountainARMarkers. getMarkers loads lazily when its list is empty. loadMarkers picks
 * region ids whose reference point lies within 150 km, reads each region's peaks, computes
 * distance, bearing and elevation angle, and buckets peaks by whole-degree bearing. performCulling
 * then removes peaks hidden behind nearer ones, and the survivors become markers whose icon
 * depends on distance. shouldRefreshMarkers and clearMarkers let the caller decide when to reload.
 */
package de.mirorix.ar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.util.SparseArray;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MountainDataSource extends DataSource {

	private Context mContext;

	private DatabaseHelper mDatabaseHelper;
	/**
	 * Location the current marker list was built for; set by loadMarkers and read by
	 * shouldRefreshMarkers.
	 */
	private Location mLastUsedLocation;

	/**
	 * An empty list means the markers are not loaded yet.
	 */
	private List<ARMarker> mMountainMarkers;
	private Bitmap mIconForeground;
	private Bitmap mIconMiddleground;
	private Bitmap mIconBackground;

	public MountainDataSource(Context context) {
		if (null == context)
			throw new NullPointerException();
		mContext = context;

		mDatabaseHelper = new DatabaseHelper(context);
		mMountainMarkers = new ArrayList<ARMarker>();

		// Icons are decoded once here; toARMarker picks one per marker by distance band.
		mIconForeground = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.mountain_foreground);
		mIconMiddleground = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.mountain_middleground);
		mIconBackground = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.mountain_background);
	}

	@Override
	public List<ARMarker> getMarkers() {
		// If a load yields nothing (no location, or no peaks in range), every call retries the
		// load.
		if (mMountainMarkers.size() == 0) {
			loadMarkers();
		}
		return mMountainMarkers;
	}

	public void clearMarkers() {
		// Replaces the list rather than emptying it, so a list already returned by getMarkers
		// keeps its contents; mLastUsedLocation is left as is.
		mMountainMarkers = new ArrayList<ARMarker>();
	}

	public synchronized boolean shouldRefreshMarkers(Location location) {
		// Reload when nothing was loaded yet, when the old fix was not from GPS but the new one
		// is, or when the user moved more than 500 m.
		return mLastUsedLocation == null
				|| (!mLastUsedLocation.getProvider().equals("gps") && location
						.getProvider().equals("gps")) || mLastUsedLocation
				.distanceTo(location) > 500f;
	}

	private void loadMarkers() {

		// Radius in metres, used both to select regions and to drop individual peaks.
		float maxZoomMeters = 150000;

		Location userLocation = ARData.getCurrentLocation();

		if (userLocation != null) {

			// Without a current location nothing is loaded and the last used location stays
			// unchanged.
			mLastUsedLocation = userLocation;

			try {
				// On IOException the load is abandoned and no markers are produced.
				mDatabaseHelper.createDatabase();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			mDatabaseHelper.openDataBase();

			// Rows give the region id in column 0, longitude in column 1 and latitude in column 2,
			// unlike queryMountain, where latitude comes first.
			Cursor cursor = mDatabaseHelper.queryMountainsRid();
			// A set, so a region that appears in several rows is queried only once.
			Set<String> rids = new HashSet<String>();

			while (cursor.moveToNext()) {

				// calculate if the mountains belonging to each rid are in
				// range!
				Location location = new Location("tmp");
				location.setLongitude(cursor.getDouble(1));
				location.setLatitude(cursor.getDouble(2));

				if (userLocation.distanceTo(location) <= maxZoomMeters) {
					rids.add(cursor.getString(0));
				}
			}
			cursor.close();

			SparseArray<List<MountainDummy>> mountainDummies = new SparseArray<List<MountainDummy>>();

			for (String rid : rids) {
				cursor = mDatabaseHelper.queryMountain(rid);

				while (cursor.moveToNext()) {
					MountainDummy dummy = new MountainDummy();
					dummy.name = cursor.getString(0);
					dummy.lat = cursor.getDouble(1);
					dummy.lon = cursor.getDouble(2);
					dummy.alt = cursor.getDouble(3);

					float[] values = new float[2];
					// Fills values[0] with the distance in metres and values[1] with the initial
					// bearing from -180 to 180 degrees.
					Location.distanceBetween(userLocation.getLatitude(),
							userLocation.getLongitude(), dummy.lat, dummy.lon,
							values);
					dummy.distance = values[0];
					// Shifts negative bearings into 0..360; for example, -30 becomes 330.
					dummy.bearing = values[1] < 0 ? 360 + values[1] : values[1];

					dummy.altAngle = Calculator.calculateAltitudeBasedAngle(
							dummy.distance, userLocation.getAltitude(),
							dummy.alt);

					// Drops peaks with an angle outside [-90, 90) and peaks beyond the radius,
					// even when their region passed the check.
					if (dummy.altAngle >= 90.0 || dummy.altAngle < -90.0
							|| dummy.distance > maxZoomMeters)
						continue;

					// Truncates the bearing to a whole degree for the key; for example, 330.7 goes
					// into bucket 330.
					List<MountainDummy> markersAtBearing = mountainDummies
							.get((int) dummy.bearing);
					if (markersAtBearing == null) {
						markersAtBearing = new ArrayList<MountainDummy>();
						mountainDummies.put((int) dummy.bearing,
								markersAtBearing);
					}
					markersAtBearing.add(dummy);

				}
				cursor.close();
			}

			// These counts are only logged.
			int count = 0;
			for (int i = 0; i < mountainDummies.size(); i++) {
				count += mountainDummies.valueAt(i).size();
			}

			Log.e(getClass(), "Count before culling: " + count);

			performCulling(mountainDummies, userLocation);

			count = 0;
			for (int i = 0; i < mountainDummies.size(); i++) {
				count += mountainDummies.valueAt(i).size();
			}
			Log.e(getClass(), "Count after culling: " + count);

			// rangeLimits[0] and [1] are the distance thresholds toARMarker uses to choose the
			// icon.
			float[] rangeLimits = AugmentedReality.getARRangeLimits();
			for (int i = 0; i < mountainDummies.size(); i++) {
				for (MountainDummy d : mountainDummies.valueAt(i)) {
					mMountainMarkers.add(d.toARMarker(rangeLimits));
				}
			}

			mDatabaseHelper.close();
		}
	}

	/**
	 * Removes hidden peaks from the buckets in place, in three passes: within a sector, across
	 * neighbouring sectors, and finally with a triangle test per peak.
	 */
	private void performCulling(
			SparseArray<List<MountainDummy>> mountainDummies,
			Location userLocation) {

		// 1. sort markers per sector
		for (int i = 0; i < mountainDummies.size(); i++) {
			// Nearest first, because the same-sector pass compares each peak only with the peaks
			// before it.
			Collections.sort(mountainDummies.valueAt(i),
					new MountainDummyComparator());
		}

		// 2. remove all locations that are "behind" other locations within the
		// same sector
		for (int bearing = 0; bearing < 360; bearing++) {
			List<MountainDummy> mountains = mountainDummies.get(bearing);
			if (mountains == null || mountains.size() == 0)
				continue;

			List<MountainDummy> toDrop = new ArrayList<MountainDummy>();
			// A peak is dropped when a nearer one in its sector has an angle above its own minus 1
			// degree; for example, 5.5° behind 5.0° is dropped, since 5.5 < 6.0.
			for (int i = mountains.size() - 1; i > 0; i--) {
				for (int k = 0; k < i; k++) {
					if (mountains.get(i).altAngle < mountains.get(k).altAngle + 1.0
							&& mountains.get(i).distance > mountains.get(k).distance) {
						toDrop.add(mountains.get(i));
						break;
					}
				}
			}
			mountains.removeAll(toDrop);
			toDrop.clear();

			// 3. remove all points within other locations from neighbouring
			// sectors

			int leftBearing = bearing - 2;
			// The window spans two degrees on each side and wraps, so bearing 1 checks sectors
			// 359, 0, 1, 2 and 3, including itself.
			int rightBearing = bearing + 2;

			for (int i = leftBearing; i <= rightBearing; i++) {
				int currentIndex = i;
				if (currentIndex < 0)
					currentIndex += 360;
				else if (currentIndex >= 360)
					currentIndex -= 360;

				List<MountainDummy> relMountains = mountainDummies
						.get(currentIndex);
				if (relMountains == null || relMountains.size() == 0)
					continue;

				// Peaks in nearby sectors are dropped by the same rule, tested against this
				// sector's survivors.
				for (int j = relMountains.size() - 1; j >= 0; j--) {
					for (int k = 0; k < mountains.size(); k++) {
						if (relMountains.get(j).altAngle < mountains.get(k).altAngle + 1.0
								&& relMountains.get(j).distance > mountains
										.get(k).distance) {
							toDrop.add(relMountains.get(j));
							break;
						}
					}
				}
				relMountains.removeAll(toDrop);
				toDrop.clear();
			}
		}

		// final culling top-down solution
		List<MountainDummy> allMarkers = new ArrayList<MountainDummy>();
		List<MountainDummy> toDrop = new ArrayList<MountainDummy>();

		for (int i = 0; i < mountainDummies.size(); i++) {
			allMarkers.addAll(mountainDummies.valueAt(i));
		}
		// Nearest first, so nearer peaks shadow farther ones before those are used as markers
		// themselves.
		Collections.sort(allMarkers, new MountainDummyComparator());

		for (MountainDummy marker : allMarkers) {

			// For example, alt 1800 and distance 10000 give radi 2000; atan(0.2) is 11.31°, so
			// addition is floor(12.31) = 12 and radi is 19.2. At bearing 100 this spans indices 80
			// to 119.
			double radi = 200 + marker.alt;
			double addition = Math.floor(1
					+ Math.abs(Math.atan(radi / marker.distance))
					* (180.0 / Math.PI));
			radi = addition * 1.6;

			int leftIndex = (int) (marker.bearing - radi);
			int rightIndex = (int) (marker.bearing + radi);

			// The triangle has its base from leftIndex to rightIndex at altitude 0 and its apex at
			// the marker's bearing and altitude + 200, in coordinates relative to leftIndex.
			PointF v0 = new PointF(rightIndex - leftIndex, 0);
			PointF v1 = new PointF(marker.bearing - leftIndex,
					(float) marker.alt + 200f);

			double dot00 = Calculator.dot(v0, v0);
			double dot01 = Calculator.dot(v0, v1);
			double dot11 = Calculator.dot(v1, v1);
			// Precomputed once per marker, since v0 and v1 stay fixed for the whole scan.
			double invDenom = 1.0 / (dot00 * dot11 - dot01 * dot01);

			for (int i = leftIndex; i <= rightIndex; i++) {

				int currentIndex = i;
				if (currentIndex < 0.0) {
					currentIndex += 360.0;
				} else if (currentIndex >= 360.0) {
					currentIndex -= 360.0;
				}

				List<MountainDummy> relMountains = mountainDummies
						.get(currentIndex);
				if (relMountains == null || relMountains.size() == 0)
					continue;

				for (int j = relMountains.size() - 1; j >= 0; j--) {
					MountainDummy currentMountainLocation = relMountains.get(j);
					// Only peaks that appear lower than the marker are candidates; this also skips
					// the marker itself.
					if (currentMountainLocation.altAngle >= marker.altAngle) {
						continue;
					}

					// compute altitude of virtual point
					double localAltitude = userLocation.getAltitude();

					// Distance1 / Distance2 = deltaAltitude1 / deltaAltitude2
					// (local alt - marker alt) / (local alt - virt alt) =
					// distance1 / distance2;

					double projectedAltitude = localAltitude
							- (marker.distance / currentMountainLocation.distance)
							* (localAltitude - currentMountainLocation.alt);

					// Adding back i - currentIndex undoes the wrap, so a peak at 2° reached
					// through i = 362 sits at 362 on the same axis as the triangle.
					PointF v2 = new PointF(currentMountainLocation.bearing
							+ (i - currentIndex) - leftIndex,
							(float) projectedAltitude);

					// point-in-triangle test using barycentric coordinates
					double dot02 = Calculator.dot(v0, v2);
					double dot12 = Calculator.dot(v1, v2);
					double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
					double v = (dot00 * dot12 - dot01 * dot02) * invDenom;

					// Only points strictly inside the triangle are removed; points on an edge are
					// kept.
					if ((u > 0) && (v > 0) && (u + v < 1.0)) {
						toDrop.add(currentMountainLocation);
					}
				}
				relMountains.removeAll(toDrop);
				toDrop.clear();
			}
		}
	}

	/**
	 * Holds one peak's row and computed values before culling; as an inner class it reaches the
	 * source's context and icons.
	 */
	private class MountainDummy {
		public String name;
		public double lat;
		public double lon;
		public double alt;
		public float bearing;
		public float altAngle;
		public float distance;

		public MountainARMarker toARMarker(float[] rangeLimits) {
			Bitmap iconTmp;
			// A distance of at least rangeLimits[1] gets the background icon, at least
			// rangeLimits[0] the middleground icon, and anything nearer the foreground icon.
			if (distance >= rangeLimits[1]) {
				iconTmp = mIconBackground;
			} else if (distance >= rangeLimits[0]) {
				iconTmp = mIconMiddleground;
			} else {
				iconTmp = mIconForeground;
			}

			// Appends the altitude truncated to metres; for example, 2962.7 gives "Name (2962 m)".
			String name = this.name.concat(" (" + Integer.toString((int) alt) + " m)");
			return new MountainARMarker(mContext, name, lat, lon, alt, -1,
					iconTmp, bearing, altAngle, distance);
		}
	}

	/**
	 * Ascending distance, used by both sorts in performCulling.
	 */
	private class MountainDummyComparator implements Comparator<MountainDummy> {

		@Override
		public int compare(MountainDummy lhs, MountainDummy rhs) {
			return lhs.distance < rhs.distance ? -1 : lhs.distance > rhs.distance ? 1
					: 0;
		}
	}
}
