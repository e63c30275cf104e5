/*
 * Condenses a routing result and its waypoint addresses into what the map shows: the geometry
 * string, a bounding box over the addresses, all crossings of all routes, and the summed distance
 * and time of every leg. All values are computed once in the constructor and only read afterwards.
 */
package de.mirorix.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.objects.RoutingAddress;
import de.mirorix.routeguidance.Crossing;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingResult;

import java.util.ArrayList;

public class MapRoutingResult {

	private String mGeometry;
	private LatLngBounds mBounds;
	private ArrayList<Crossing> mCrossings;
	private double mOverallDistance;
	private double mOverallTime;

	public MapRoutingResult(RoutingAddress[] addresses, RoutingResult result) {

		mGeometry = result != null ? Routing.getTourGeometryString(result) : null;

		LatLngBounds.Builder boundingBuilder = LatLngBounds.builder();

		// Null addresses are skipped, but at least one must be non-null, since
		// LatLngBounds.Builder.build throws IllegalStateException when no point was included.
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i] != null) {
				boundingBuilder.include(new LatLng(addresses[i].getLatitude(), addresses[i].getLongitude()));
			}
		}
		mBounds = boundingBuilder.build();

		// Without a result or routes, the crossing list stays null and both totals stay 0.
		if (null != result && null != result.getRoutes()) {
			mCrossings = new ArrayList<Crossing>();
			mOverallDistance = 0;
			mOverallTime = 0;

			for (RoutingResult.Route route : result.getRoutes()) {
				if (route.getCrossings() != null) {
					mCrossings.addAll(route.getCrossings());
				}

				for (RoutingResult.Leg leg : route.getLegs()) {
					mOverallDistance += leg.getDistance().getValue();
					mOverallTime += leg.getDuration().getValue();
				}
			}

			// The summed durations are divided by 60 once, after all routes: legs of 1800 and 600
			// give 2400, stored as 40.
			mOverallTime /= 60;
		}
	}

	public String getGeometry() {
		return mGeometry;
	}

	public ArrayList<Crossing> getCrossings() {
		return mCrossings;
	}

	public LatLngBounds getBounds() {
		return mBounds;
	}

	public double getOverallDistance() {
		return mOverallDistance;
	}

	public double getOverallTime() {
		return mOverallTime;
	}

}
