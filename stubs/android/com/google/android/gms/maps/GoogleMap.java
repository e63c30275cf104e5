// Stand-in for the map library's GoogleMap, written from the app's use of it.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}: its camera, map type, markers, lines, tile overlays,
 * my-location layer and listeners. Its size is that of the fragment's view. Camera changes take
 * effect at once, so animations finish within the call.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	private final SupportMapFragment mFragment;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private LocationSource mLocationSource;
	/** Last position the location source reported. */
	private Location mMyLocation;
	private final LocationSource.OnLocationChangedListener mLocationListener = location -> mMyLocation = location;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnMapClickListener mOnMapClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnMarkerDragListener mOnMarkerDragListener;

	GoogleMap(SupportMapFragment fragment) {
		mFragment = fragment;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		View view = mFragment.getView();
		CameraPosition camera = view == null ? update.apply(mCamera, 0, 0) : update.apply(mCamera, view.getWidth(), view.getHeight());
		mCamera = new CameraPosition(camera.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom)), camera.tilt, camera.bearing);
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCamera);
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * The camera reaches its goal at once; the callback, if any, is then told it finished.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	/**
	 * Animations end within the call that starts them, so none is ever left to stop.
	 */
	public void stopAnimation() {
	}

	/**
	 * Snapshot for the current camera and view size.
	 */
	public Projection getProjection() {
		View view = mFragment.getView();
		return view == null ? new Projection(mCamera, 0, 0) : new Projection(mCamera, view.getWidth(), view.getHeight());
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, mPolylines);
		mPolylines.add(polyline);
		return polyline;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay tileOverlay = new TileOverlay(options, mTileOverlays);
		mTileOverlays.add(tileOverlay);
		return tileOverlay;
	}

	/**
	 * Removes all markers, lines and tile overlays.
	 */
	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
		mTileOverlays.clear();
	}

	/**
	 * The source is active while it is set and the my-location layer is enabled.
	 */
	public void setLocationSource(LocationSource source) {
		if (mMyLocationEnabled && mLocationSource != null) {
			mLocationSource.deactivate();
		}
		mLocationSource = source;
		if (mMyLocationEnabled && mLocationSource != null) {
			mLocationSource.activate(mLocationListener);
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == mMyLocationEnabled) {
			return;
		}
		mMyLocationEnabled = enabled;
		if (mLocationSource != null) {
			if (enabled) {
				mLocationSource.activate(mLocationListener);
			} else {
				mLocationSource.deactivate();
			}
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mOnMarkerDragListener = listener;
	}

	/** Told of each new camera position. */
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/** Told when a camera animation ends or is cancelled. */
	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnMarkerClickListener {
		/** @return true if the click was handled, so the map does nothing more */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/**
	 * Makes the views of info windows: a whole window, or else (null) just the contents for the
	 * default frame, or null again for the default contents.
	 */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}
}
