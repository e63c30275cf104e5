/*
 * A map-side fragment that places a MarkerMapFragment in its layout and draws waypoint markers and
 * the route polyline on that map. It passes marker gestures on to the host activity as
 * AToBRoutingListener requests. updateMarkers, applyRoute and showProgress are its drawing entry
 * points. Every marker and polyline it adds is tracked so that it can be removed before each
 * redraw and when the view is destroyed. The map fragment is looked up by tag on every access,
 * which the onResume poll and the drawing methods need in order to find it.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.maps.MapRoutingResult;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.utils.Log;
import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AToBMapFragment extends SherlockFragment implements
		MarkerMapFragment.MarkerListener {
	/**
	 * The same tag is used to add the map fragment and to find it again.
	 */
	public static final String MARKERMAP_TAG = "markermap";

	/**
	 * Only the keys matter, since every value is null. The map serves as a set of the markers
	 * added here.
	 */
	private HashMap<Marker, Object> mMarkers;
	private List<Polyline> mPolylines;
	private AToBBackendFragment.AToBRoutingListener mListener;
	private ProgressBar mProgressBar;
	/**
	 * Used only for the map-ready poll. onPause removes every pending callback.
	 */
	private final Handler mHandler = new Handler();

	public AToBMapFragment() {
	}

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		mPolylines = new ArrayList<Polyline>();
		mMarkers = new HashMap<Marker, Object>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.progress_fragment_holder,
				container, false);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		// This runs only on first creation. After recreation the fragment manager restores the map
		// fragment under the same tag, and adding it again would create a second one.
		if (savedInstanceState == null) {
			getSherlockActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.progress_fragment_container,
							new MarkerMapFragment(),
							MARKERMAP_TAG).commit();
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (AToBBackendFragment.AToBRoutingListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AToBRoutingListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		getMapFragment().setMarkerListener(this);

		// polls until the map is available, then requests a refresh
		// Checks every 500 ms until getMap() is non-null, then asks the host for one refresh and
		// stops.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The map is polled every 500 ms until it exists. The host then gets exactly one
				// refresh request, and the poll stops.
				if (getMap() != null) {
					if (mListener != null) {
						mListener.onMapRefreshRequested();
					}

					mHandler.removeCallbacksAndMessages(null);
				} else {
					mHandler.postDelayed(this, 500);
				}
			}
		}, 500);
	}

	@Override
	public void onPause() {
		mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		clearMarkers();
		clearRoute();
		
		Log.e(this.getClass(), "onDestroyView() removed markers and polylines");

		super.onDestroyView();
	}
	
	// ================================================================================
	// MarkerListener related methods
	// ================================================================================

	@Override
	public void onNewMarkerRequested(LatLng point) {
		RoutingAddress address = new RoutingAddress(Locale.getDefault());
		address.setLatitude(point.latitude);
		address.setLongitude(point.longitude);
		// The flag makes the backend's GeocodingTask reverse-geocode this raw point.
		address.setNeedsUpdate(true);

		if (mListener != null) {
			mListener.onNewWaypointRequested(address);
		}
	}

	@Override
	public void onMarkerMoved(Marker marker) {
		RoutingAddress address = new RoutingAddress(Locale.getDefault());
		address.setLatitude(marker.getPosition().latitude);
		address.setLongitude(marker.getPosition().longitude);
		address.setNeedsUpdate(true);

		if (mListener != null) {
			// The marker title is the waypoint letter that GeocodingTask gave it, so the host
			// knows whether A or B moved.
			mListener.onWaypointChangeRequested(address, marker.getTitle());
		}
	}

	@Override
	public void onMarkerDeleted(Marker marker) {
		if (mListener != null) {
			mListener.onWaypointDeletionRequested(marker.getTitle());
		}

		// The marker leaves the map and the tracking set right away, without waiting for the
		// backend to push new markers.
		mMarkers.remove(marker);
		marker.remove();
	}

	// ================================================================================
	// Public Interface
	// ================================================================================

	public void showProgress(boolean show) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void updateMarkers(ArrayList<MarkerOptions> markers) {
		// Replaces every tracked marker. The caller's list is emptied afterwards, so the caller
		// cannot reuse its contents.
		clearMarkers();

		for (MarkerOptions marker : markers) {
			Marker newMarker = getMap().addMarker(marker);
			mMarkers.put(newMarker, null);
		}

		markers.clear();
	}

	public void applyRoute(MapRoutingResult routingResult) {
		// REMOVE ROUTE
		clearRoute();

		// APPLY NEW ROUTE
		if (routingResult != null) {
			String geometry = routingResult.getGeometry();

			// draw the currently calculated route
			if (geometry != null && geometry.length() > 0) {
				for (Polyline poly : mPolylines) {
					poly.remove();
				}

				// initialize polyline options
				PolylineOptions lines = new PolylineOptions();
				lines.zIndex(2);
				lines.color(Color.argb(200, 255, 50, 50));

				// The geometry is space-separated "lon,lat" pairs with longitude first. Example:
				// "11.39,47.26 11.40,47.27" gives LatLng(47.26, 11.39) and LatLng(47.27, 11.40).
				String[] parsedLocations = geometry.split(" ");
				for (int i = 0; i < parsedLocations.length; i++) {
					String[] lonLat = parsedLocations[i].split(",");
					double lat = Double.valueOf(lonLat[1]);
					double lon = Double.valueOf(lonLat[0]);
					lines.add(new LatLng(lat, lon));
				}

				if (getMap() != null) {
					mPolylines.add(getMap().addPolyline(lines));
				}
			}

			// adapt camera to route
			if (getMap() != null) {
				try {
					// The camera fits the route bounds with 75 px padding. newLatLngBounds throws
					// IllegalStateException before the map has been laid out, and that case is
					// caught so drawing goes on.
					getMap().animateCamera(
							CameraUpdateFactory.newLatLngBounds(
									routingResult.getBounds(), 75));
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}

			showRoutingInfoBar(routingResult);
		}
	}

	// ================================================================================
	// Private methods
	// ================================================================================

	private void clearMarkers() {
		for (Marker marker : mMarkers.keySet()) {
			marker.remove();
		}
		mMarkers.clear();
	}

	private void clearRoute() {
		getMapFragment().hideInfoBar();

		for (Polyline poly : mPolylines) {
			poly.remove();
		}
		mPolylines.clear();
	}
	
	private void showRoutingInfoBar(MapRoutingResult routingResult) {		
		if (routingResult != null) {
			// The info bar shows the distance with its unit and the rounded overall time formatted
			// as hours and minutes. Its middle field is empty.
			String overallDistance = MyApplication.getAppContext().getString(
					R.string.Strecke__)
					+ " " + UnitUtils
					.getLengthValue(routingResult.getOverallDistance()).getValueWithUnit();

			String overallDuration = MyApplication.getAppContext().getString(
					R.string.Dauer__)
					+ " "
					+ TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES,
							Math.round(routingResult.getOverallTime()));
			getMapFragment().showInfoBar(overallDistance, "", overallDuration);
		} else {
			getMapFragment().hideInfoBar();
		}
	}

	private GoogleMap getMap() {
		return getMapFragment().getMap();
	}

	private MarkerMapFragment getMapFragment() {
		// Returns null when no fragment with this tag is present.
		return (MarkerMapFragment) getSherlockActivity()
				.getSupportFragmentManager().findFragmentByTag(MARKERMAP_TAG);
	}
}
