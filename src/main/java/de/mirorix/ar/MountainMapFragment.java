/*
 * Shows a list of ARMarker mountains on a Google map held in a child SupportMapFragment, and fills
 * an info bar with the altitude, distance and coordinates of the tapped mountain. The map fragment
 * is added in onActivityCreated, fetched and configured in onResume, and cleared in onDestroyView.
 * setMarkers may be called before the map exists: the list is kept and loaded on the next
 * onResume. Loading runs through an AsyncTask that builds MarkerOptions off the UI thread, then
 * adds them and fits the camera on the UI thread. The selection is tracked only by title, shared
 * by the loader, highlightMarker and onMarkerClick.
 */
package de.mirorix.ar;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.location.LocationUtils;
import de.mirorix.utils.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MountainMapFragment extends SherlockFragment implements GoogleMap.OnMarkerClickListener {

	/**
	 * Mountain markers to show on the map.
	 */
	private List<ARMarker> mARMarkers;
	/**
	 * The map's markers, created from the ARMarkers.
	 */
	private List<Marker> mMapMarkers;

	/**
	 * Title of the selected mountain; the marker with this title is shown highlighted on the map.
	 * */
	private String mSelectedMarkerTitle = null;
	/**
	 * Asynchronous task that builds the marker data for the map from the ARMarkers.
	 */
	private AsyncTask<Void, Void, List<MarkerOptions>> mMarkerLoaderTask;

	// UI elements to show the basic info for a single marker
	private TextView mTextViewAltitude, mTextViewDistance, mTextViewLatitude, mTextViewLongitude;

	/**
	 * Bitmaps to display on map markers.
	 */
	private BitmapDescriptor mDefaultMarkerIcon, mHighlightedMarkerIcon;

	/**
	 * The map to display, connects to Google Play Services
	 */
	private GoogleMap mMap;

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		// Created once per fragment rather than per view, so it outlives view recreation; each
		// loader run removes and empties it before adding new markers.
		mMapMarkers = new ArrayList<Marker>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
		View rootView = inflater.inflate(R.layout.mountain_map_fragment, container, false);
		mTextViewAltitude = (TextView) rootView.findViewById(R.id.textview_mountain_map_fragment_altitude);
		mTextViewDistance = (TextView) rootView.findViewById(R.id.textview_mountain_map_fragment_distance);
		mTextViewLatitude = (TextView) rootView.findViewById(R.id.textview_mountain_map_fragment_latitude);
		mTextViewLongitude = (TextView) rootView.findViewById(R.id.textview_mountain_map_fragment_longitude);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle instanceState) {
		super.onActivityCreated(instanceState);
		FragmentManager fManager = getChildFragmentManager();
		// The tag lets a map fragment that already exists, for example one restored by the child
		// manager, be reused; a new one is added only when none is found. The map itself is
		// fetched later in onResume.
		SupportMapFragment fragment = ((SupportMapFragment) fManager.findFragmentByTag("mapFragment"));
		if (fragment == null) {
			mMap = null;
			fragment = SupportMapFragment.newInstance();
			fManager.beginTransaction().add(R.id.mountain_map_fragment_container, fragment, "mapFragment").commit();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the private child fragment manager via reflection

		try {
			// Depends on the support library's Fragment having a field of this exact name; if it
			// is missing or cannot be written, the fragment fails with a RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Setup map if it has not been initialized yet
		if (mMap == null) {
			Log.e(getClass(), "mMap was null");
			// getMap returns null when the map cannot be created; mMap then stays null and the
			// next onResume tries again.
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("mapFragment");
			mMap = mapFragment.getMap();
			if (mMap == null) {
				// Failed to load map! -> Google Play Services not installed.
				Log.e(getClass(), "GoogleMap cant be obtained -> Google Play Services not installed.");
			} else {
				// The icons are set only on this path, and setMarkers runs its loader only when
				// mMap is non-null, so the loader and highlightMarker can rely on them.
				mHighlightedMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.mountain_highlighted);
				mDefaultMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.mountain_foreground);
				LocationManagement locationManagement = LocationManagement.instance();
				mMap.setLocationSource(locationManagement);
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setZoomControlsEnabled(false);
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
				mMap.getUiSettings().setCompassEnabled(true);
				mMap.setOnMarkerClickListener(this);
			}

		}
		// Reapplies the stored list on every resume, for example after onDestroyView cleared the
		// map; setMarkers does nothing if the map is still null.
		if (mARMarkers != null && mARMarkers.size() > 0) {
			setMarkers(mARMarkers);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clear the map when view is destroyed
		if (mMap != null) {
			// mMapMarkers is not emptied here; the next loader run removes and clears it. Nulling
			// mMap makes onResume fetch and configure the map again.
			mMap.clear();
			mMap = null;
		}
	}

	/**
	 * Stores the given markers and, if the map is available, loads them onto the map asynchronously.
	 */
	public void setMarkers(List<ARMarker> markers) {
		// Stored even when the map is not ready or the list is null or empty, so onResume can load
		// it later; a null or empty list leaves the map as it is.
		mARMarkers = markers;
		if (mMap != null && mARMarkers != null && mARMarkers.size() > 0) {
			if (mMarkerLoaderTask != null) {
				// cancel(false) does not interrupt; a running task stops at its next isCancelled
				// check and adds nothing, so only the newest task's markers reach the map.
				mMarkerLoaderTask.cancel(false);
			}
			mMarkerLoaderTask = new AsyncTask<Void, Void, List<MarkerOptions>>() {

				// Bounding box filled in doInBackground and read in onPostExecute to place the
				// camera.
				private double minLatitude, maxLatitude, minLongitude, maxLongitude;

				@Override
				protected void onPreExecute() {
					// Mins start high and maxes low, so the first marker replaces all four; a
					// single marker at 47.2, 11.4 gives a box of just that point.
					minLatitude = 81;
					maxLatitude = -81;
					minLongitude = 181;
					maxLongitude = -181;
					// Runs on the UI thread before the background work, so old markers are gone
					// before new ones are built.
					for (Marker m : mMapMarkers) {
						m.remove();
					}
					mMapMarkers.clear();
					mMap.clear();
				}

				@Override
				protected List<MarkerOptions> doInBackground(Void... params) {
					List<MarkerOptions> markersToAdd = new ArrayList<MarkerOptions>();
					for (ARMarker marker : mARMarkers) {
						if (isCancelled()) {
							// A null result tells onPostExecute to add nothing.
							markersToAdd = null;
							break;
						}
						double latitude = marker.getLatitude();
						double longitude = marker.getLongitude();

						minLatitude = minLatitude > latitude ? latitude : minLatitude;
						maxLatitude = maxLatitude < latitude ? latitude : maxLatitude;
						minLongitude = minLongitude > longitude ? longitude : minLongitude;
						maxLongitude = maxLongitude < longitude ? longitude : maxLongitude;

						MarkerOptions o = new MarkerOptions();
						o.title(marker.getName());
						o.position(new LatLng(latitude, longitude));
						o.icon(mDefaultMarkerIcon);
						// Packs altitude and distance as "alt,dist", for example "2962.0,1534.5";
						// Double.toString uses a dot as decimal separator, so highlightMarker can
						// split on the comma.
						o.snippet(Double.toString(marker.getAltitude()) + "," + Double.toString(marker.getDistance()));
						markersToAdd.add(o);
					}
					return markersToAdd;
				}

				@Override
				protected void onPostExecute(List<MarkerOptions> markersToAdd) {
					if (!isCancelled() && markersToAdd != null) {
						for (MarkerOptions o : markersToAdd) {
							Marker marker = mMap.addMarker(o);
							// Restores the remembered selection after a reload by title; every
							// marker with that title is highlighted.
							if (mSelectedMarkerTitle != null && marker.getTitle().equals(mSelectedMarkerTitle)) {
								highlightMarker(marker);
							}
							mMapMarkers.add(marker);
						}
						// Fits all markers in view with 40 pixels of padding around the box.
						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
								new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude)), 40));
					}
				}
			};
			mMarkerLoaderTask.execute();
		}
	}

	/**
	 * Only stores the title; it takes effect on markers added by the next loader run, not on
	 * markers already on the map.
	 */
	public void setSelectedMarkerTitle(String selectedMarkerTitle) {
		mSelectedMarkerTitle = selectedMarkerTitle;
	}

	/**
	 * Does not reset the previously highlighted marker; onMarkerClick does that first.
	 */
	private void highlightMarker(final Marker marker) {
		// If previously hidden, fade in the info bar
		LinearLayout infoLayout = (LinearLayout) mTextViewAltitude.getParent();
		if (infoLayout.getVisibility() == View.GONE) {
			Animation animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
			animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {

				}
			});
			infoLayout.setVisibility(View.VISIBLE);
			infoLayout.startAnimation(animationFadeIn);
		}

		marker.setIcon(mHighlightedMarkerIcon);
		mSelectedMarkerTitle = marker.getTitle();
		// Altitude is truncated to whole metres: a snippet of "2962.7,1534.5" shows "2962 m".
		int altitude = (int) Double.parseDouble(marker.getSnippet().split(",")[0]);
		String distanceString = LocationUtils.asReadableDistance(Double.parseDouble(marker.getSnippet().split(",")[1]));
		mTextViewAltitude.setText(altitude + " m");
		mTextViewDistance.setText(distanceString);

		LocationManagement locationManagement = LocationManagement.instance();
		String latString = locationManagement.getCoordinateDegreesString(marker.getPosition().latitude);
		String lonString = locationManagement.getCoordinateDegreesString(marker.getPosition().longitude);
		mTextViewLatitude.setText(latString);
		mTextViewLongitude.setText(lonString);

		try {
			// Filter title to strip out infos in brackets
			String s = marker.getTitle().contains("(") ? marker.getTitle().substring(0, marker.getTitle().lastIndexOf("(")) : marker.getTitle();
			getSherlockActivity().getSupportActionBar().setTitle(s);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Set the previous highlighted marker to normal.
		if (mSelectedMarkerTitle != null) {
			// Only the first marker with the old title is reset.
			for (Marker m : mMapMarkers) {
				if (m.getTitle().equals(mSelectedMarkerTitle)) {
					m.setIcon(mDefaultMarkerIcon);
					break;
				}
			}
		}
		highlightMarker(marker);
		// Returning true consumes the click, so the map also skips its default of moving the
		// camera to the marker.
		return true; // Special return value needed to prevent info window show up as well.
	}
}
