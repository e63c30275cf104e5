/*
 * Hosts a map inside a child SupportMapFragment and lays its own controls over it: buttons for
 * location tracking, fullscreen, a compass overlay and layer selection, plus text views for
 * coordinates, a distance scale and a data logo. onCreateView reads the layout and arguments, and
 * onActivityCreated adds the child map fragment. Only onResume obtains the GoogleMap, wires the
 * listeners, applies the selected layer's base type and tile overlays, and places the camera.
 * After that, camera changes drive zoom clamping, the scale text, clustering and the logo, while
 * location fixes and orientation sensor events move the camera according to the current
 * LocationTrackingMode. The hosting activity must implement MapFragmentContainerHolder, because
 * the fullscreen, compass and layer changes cast it to report back.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.clustering.MapClusterEngine;
import de.mirorix.location.LocationManagement;
import de.mirorix.location.LocationManagement.OnNewLocationListener;
import de.mirorix.maps.CompassLayer;
import de.mirorix.maps.MainMapLayer;
import de.mirorix.maps.MapClusterInfoWindowClickListener;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.MapPolygons;
import de.mirorix.maps.MapSelectionView;
import de.mirorix.maps.Polygon;
import de.mirorix.maps.Range;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingResult;
import de.mirorix.tileproviders.MarkerIconFactory;
import de.mirorix.utils.Log;
import de.mirorix.utils.OrientationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the location listener, orientation sensor listener and camera change listener for its
 * own map; each role assumes onResume has already set mMap.
 */
public class BaseMapFragment extends SherlockFragment implements OnNewLocationListener, SensorEventListener,
		OnCameraChangeListener {
	/**
	 * Argument keys read in onCreateView. TRACKING_MODE_KEY holds the name of a
	 * LocationTrackingMode constant, and each HIDE key defaults to false when absent.
	 */
	public static final String OFFLINE_MODE_KEY = "offline_mode";
	public static final String TRACKING_MODE_KEY = "tracking_mode";
	public static final String HIDE_COMPASS_KEY = "hide_compass";
	public static final String HIDE_POSITION_KEY = "hide_position";
	public static final String HIDE_CONTENT_PANEL_KEY = "hide_content_panel";
	/**
	 * Tag under which the elevation profile child fragment is added and looked up;
	 * isElevationProfileFragmentShowing tests for a fragment under this tag.
	 */
	private static final String ELEVATIONPROFILE_TAG = "elevationprofile";
	private MapClusterEngine mClusterEngine;
	private LocationManagement mLocationManagement;
	private SensorManager mSensorManager;
	private MapLayerContainer mMapLayerContainer;
	private GoogleMap mMap;
	private Resources mResources;
	/**
	 * Tile overlays currently on the map, kept so that organizeLayers and onDestroyView can remove
	 * them before new ones are added or the view goes away.
	 */
	private List<TileOverlay> mTileOverlays;
	/**
	 * Set from the arguments; it is used only to cap the route guidance zoom at 16.
	 */
	private boolean mOfflineMode;
	private boolean mCompassViewEnabled = false;
	private boolean mFullscreenEnabled = false;
	private RelativeLayout mInfoBar;
	private TextView mTextViewMapScale;
	private TextView mTextViewLeftInfoBar;
	private TextView mTextViewCenterInfoBar;
	private TextView mTextViewRightInfoBar;
	private ImageView mImageViewMapLogo;
	private TextView mTextViewLocationDegrees;
	private ImageView mBtnCompass;
	private ImageView mBtnLocation;
	private ImageView mBtnLayer;
	private ImageView mBtnFullscreen;
	private ImageView mBtnAdditional;
	private ImageView mImageTrackingCourse;
	private ImageView mImageViewMapScale;
	/**
	 * Last zoom handled by onCameraChange. -1 is below any map zoom, so the first camera change
	 * always counts as a zoom change.
	 */
	private float mCurrentZoom = -1;
	private LocationTrackingMode mLocationTrackingMode;
	/**
	 * Three states for rotate tracking: null means the next sensor event should animate, true
	 * means that animation is running and events are dropped, and false means later events move
	 * the camera directly.
	 */
	private Boolean mSensorAnimationLock = null;
	private boolean mPlayServicesMissing = false;
	/**
	 * Set once the start position has been applied, so later resumes outside route guidance keep
	 * the camera where the user left it.
	 */
	private boolean mCameraInitialized = false;
	/**
	 * Callbacks the hosting activity receives. The fragment casts getActivity() to this type, so
	 * an activity that does not implement it throws ClassCastException on these toggles.
	 */
	public static interface MapFragmentContainerHolder {
		public void onSelectedLayerChanged();
		public void onFragmentFullscreenToggled(boolean donow);
		public void onCompassToggled(boolean enabled);
	}
	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		// Long-lived helpers are created here, before any view exists; MapLayerContainer and
		// LocationManagement are shared instances obtained through instance().
		mClusterEngine = new MapClusterEngine(getActivity());
		mResources = getResources();
		mTileOverlays = new ArrayList<TileOverlay>();
		mMapLayerContainer = MapLayerContainer.instance(getActivity());
		mLocationManagement = LocationManagement.instance();
		mSensorManager = (SensorManager) getActivity().getSystemService(Activity.SENSOR_SERVICE);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
		View view = inflater.inflate(R.layout.mapfragment_container, container, false);
		Log.d(getClass(), "OnCreateView BaseMapFragment");		

		mInfoBar = (RelativeLayout) view.findViewById(R.id.infoBarMap);
		mTextViewLeftInfoBar = (TextView) view.findViewById(R.id.textViewLeftInfoBarMap);
		mTextViewCenterInfoBar = (TextView) view.findViewById(R.id.textViewCenterInfoBarMap);
		mTextViewRightInfoBar = (TextView) view.findViewById(R.id.textViewRightInfoBarMap);
		mBtnLocation = (ImageView) view.findViewById(R.id.btnLocation);
		mBtnLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap advances the mode along the getNext cycle, then updateTracking applies
				// the camera, sensor and button changes for the new mode.
				mLocationTrackingMode = mLocationTrackingMode.getNext();
				updateTracking();
			}
		});
		mBtnFullscreen = (ImageView) view.findViewById(R.id.btnFullscreen);
		mBtnFullscreen.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				toggleFullscreen();
			}
		});
		mBtnCompass = (ImageView) view.findViewById(R.id.btnCompass);
		mBtnCompass.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				toggleCompassView();
			}
		});
		mBtnLayer = (ImageView) view.findViewById(R.id.btnLayer);
		mBtnLayer.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				showLayerSelectionDialog();
			}
		});
		mBtnAdditional = (ImageView) view.findViewById(R.id.additionalButton);
		mTextViewLocationDegrees = (TextView) view.findViewById(R.id.tvLocationDegrees);
		mTextViewMapScale = (TextView) view.findViewById(R.id.tvMapScale);
		mImageViewMapScale = (ImageView) view.findViewById(R.id.imgMapScale);
		mImageViewMapLogo = (ImageView) view.findViewById(R.id.imgMapLogo);
		mImageTrackingCourse = (ImageView) view.findViewById(R.id.imgLocationCourse);
		
		// Defaults for when no arguments are passed: online, no tracking, and the location and
		// compass buttons as the layout defines them.
		mOfflineMode = false;
		mLocationTrackingMode = LocationTrackingMode.NONE;
		if (getArguments() != null) {
			mBtnLocation.setVisibility(getArguments().getBoolean(HIDE_POSITION_KEY, false) ? View.GONE : View.VISIBLE);
			mBtnCompass.setVisibility(getArguments().getBoolean(HIDE_COMPASS_KEY, false) ? View.GONE : View.VISIBLE);
			mOfflineMode = getArguments().getBoolean(OFFLINE_MODE_KEY);
			if (getArguments().containsKey(TRACKING_MODE_KEY)) {
				// valueOf needs the exact constant name, for example "TRACK"; any other string
				// throws IllegalArgumentException.
				mLocationTrackingMode = LocationTrackingMode.valueOf(getArguments().getString(TRACKING_MODE_KEY));
			}
		}
		
		// try to initialize map content panel
		if (AppProperties.getTestingServerData() != null && (getArguments() == null || !getArguments().getBoolean(HIDE_CONTENT_PANEL_KEY, false))) {
			MapContentPanelFragment.initMapContentPanel(this, view);
		}
		
		FrameLayout mapContainer = (FrameLayout) view.findViewById(R.id.mapFragmentContainer);
		((ViewGroup) view).requestTransparentRegion(mapContainer);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		//create the map fragment manually
		FragmentManager fManager = getChildFragmentManager();
		// Looking the map fragment up by tag first avoids adding a second one when the child
		// fragment manager has restored it after recreation.
		Fragment fragment = fManager.findFragmentByTag("mapFragment");
		if (fragment == null) {
			fragment = SupportMapFragment.newInstance();
			fManager.beginTransaction().add(R.id.mapFragmentContainer, fragment, "mapFragment").commit();
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.d(getClass(), "Initializing the map");
		// Initializes the maps library with the application context, so factories such as
		// CameraUpdateFactory can be used before the map itself is ready.
		MapsInitializer.initialize(activity.getApplicationContext());
	}
	@Override
	public void onResume() {
		super.onResume();
		// The map is fetched on every resume because the child fragment can hand out a different
		// GoogleMap instance; listeners and UI settings are applied again only when the instance
		// changed.
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("mapFragment");
		GoogleMap map = mapFragment.getMap();
		if (mMap == null || mMap != map) {
			Log.e(getClass(), "mMap was null or outdated");
			mMap = map;
			// A null map is treated as missing Google Play Services: the fragment's views are
			// replaced by an install prompt and the rest of the setup is skipped, leaving mMap
			// null.
			if (mMap == null) {
				Log.e(getClass(), "GoogleMap cant be obtained -> Google Play Services not installed.");
				mPlayServicesMissing = true;
				handleMissingPlayServices();
				return;
			}
			// LocationManagement is the map's location source, so the location dot follows the
			// same fixes this fragment receives; the built-in zoom, location and compass controls
			// are off because the overlay provides its own buttons.
			mMap.setLocationSource(mLocationManagement);
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.getUiSettings().setCompassEnabled(false);
			mMap.setOnCameraChangeListener(this);
		}

		// The cluster engine and the info window listener are bound again on every resume, since
		// onDestroyView releases the engine. The selected layer is then applied with
		// adjustZoomLevel false, which leaves the zoom as it is until the next camera change
		// clamps it.
		mClusterEngine.init(mMap);
		mMap.setOnInfoWindowClickListener(new MapClusterInfoWindowClickListener(getSherlockActivity(), mClusterEngine));

		mLocationManagement.setOnNewLocationListener(this);
		if (mLocationManagement.getLastKnownLocation() != null) {
			updateLocationDegreesTextView(mLocationManagement.getLastKnownLocation());
		}
		// organize all layers with selected as current one
		organizeLayers(mMapLayerContainer.getSelectedLayer(), false);
		// update the scale once the scale view has been laid out
		mImageViewMapScale.post(new Runnable() {
			@Override
			public void run() {
				// Runs from a posted Runnable so the layout pass has given the scale image a width
				// first; before layout getWidth() returns 0 and the scale would read 0 m.
				updateMapScaleTextView();
			}
		});

		// Restores the button and sensor state for a mode set by the arguments or kept from before
		// onStop. For TRACK_N_ROTATE it resets the animation lock, so the first sensor event
		// animates again.
		if (mLocationTrackingMode == LocationTrackingMode.TRACK) {
			mBtnLocation.setBackgroundResource(R.drawable.btn_ort_act);
		} else if (mLocationTrackingMode == LocationTrackingMode.TRACK_N_ROTATE) {
			mSensorAnimationLock = null;
			mBtnLocation.setBackgroundResource(R.drawable.btn_ort_richtung);		
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
			mMap.getUiSettings().setAllGesturesEnabled(false);
		}
		// Runs after the layers are set, because route guidance takes its zoom from the selected
		// layer.
		moveCameraToStartingPoint();
		Log.d(getClass(), "onResume()");
	}
	@Override
	public void onStop() {
		// The sensor listener is registered only in rotate mode, and onResume registers it again.
		if (mLocationTrackingMode == LocationTrackingMode.TRACK_N_ROTATE) {
			mSensorManager.unregisterListener(this);
		}
		Log.e(getClass(), "OnStop()");
		super.onStop();
	}
	@Override
	public void onDestroyView() {
		// Overlays and the cluster engine belong to the map owned by the view, so they are dropped
		// here and rebuilt in onResume.
		for (TileOverlay tileOverlay : mTileOverlays) {
			tileOverlay.remove();
		}
		mTileOverlays.clear();
		mClusterEngine.release();
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		// The location listener is kept while the view is recreated and removed only when the
		// fragment itself is destroyed; the cached marker icons are cleared at the same time.
		mLocationManagement.removeOnNewLocationListener(this);
		// clear the cached icons pool
		MarkerIconFactory.clearCachedBitmaps();

		Log.e(getClass(), "OnDestroy()");
		super.onDestroy();
	}
	@Override
	public void onNewGPSLocation(Location location) {
		// In any mode other than NONE, including ROUTE_GUIDANCE, the camera recenters on the fix
		// while keeping bearing, zoom and tilt; the coordinate text updates in every mode.
		if (mLocationTrackingMode != LocationTrackingMode.NONE) {
			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(CameraPosition.builder().bearing(mMap.getCameraPosition().bearing)
							.zoom(mMap.getCameraPosition().zoom).tilt(mMap.getCameraPosition().tilt)
							.target(new LatLng(location.getLatitude(), location.getLongitude())).build()));
		}
		updateLocationDegreesTextView(location);
	}
	@Override
	public void onNewNetworkLocation(Location location) {
		// Network fixes only refresh the coordinate text and never move the camera.
		updateLocationDegreesTextView(location);
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	} // overwrite empty, but required method
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events that arrive while the fragment is paused are ignored, and so are events while the
		// first rotate animation runs (lock true).
		if (!isResumed()) return;
		if (mSensorAnimationLock != null && mSensorAnimationLock) return;
		if (mLocationTrackingMode == LocationTrackingMode.TRACK_N_ROTATE && mMap != null) {
			// values[0] of the orientation sensor is the azimuth;
			// OrientationUtils.getRotatedDegree turns it, together with the activity, into the
			// bearing used below.
			int rotatedDegree = OrientationUtils.getRotatedDegree(getSherlockActivity(), event.values[0]);
			Location location = mLocationManagement.getLastKnownLocation();

			LatLng center;
			if (location == null) {
				// Without a known fix the map keeps its current center and only rotates.
				center = mMap.getCameraPosition().target;
			} else {
				center = new LatLng(location.getLatitude(), location.getLongitude());
			}
			// Tilt is not set, so the rotated camera is flat; the zoom is carried over.
			CameraPosition cameraPosition = CameraPosition.builder().bearing(rotatedDegree).zoom(mMap.getCameraPosition().zoom).target(center).build();
			// Trace: enabling rotate mode sets the lock to null. The first event then animates for
			// 500 ms and sets the lock to true. onFinish or onCancel sets it to false, and from
			// then on each event stops any running animation and jumps to the new bearing.
			if (mSensorAnimationLock == null) {
				// never run this twice
				mSensorAnimationLock = true;
				mMap.stopAnimation();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, new CancelableCallback() {					
					@Override
					public void onFinish() {
						mSensorAnimationLock = false;
						// The tracking course image appears only after the first animation
						// finishes; updateTracking hides it again for NONE.
						mImageTrackingCourse.setVisibility(View.VISIBLE);
					}					
					@Override
					public void onCancel() {
						mSensorAnimationLock = false;
					}
				});
			} else {
				mMap.stopAnimation();
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}
	@Override
	public void onCameraChange(CameraPosition position) {
		// tile-only maps snap to whole zoom levels
		if (mMap.getMapType() == GoogleMap.MAP_TYPE_NONE && position.zoom != Math.ceil(position.zoom)) {
			// On MAP_TYPE_NONE only tiles are shown, so a fractional zoom is rounded: 12.4
			// animates to 12 and 12.6 to 13. The camera change that follows has a whole zoom and
			// takes the else branch.
			int intZoom = Math.round(position.zoom);
			mMap.animateCamera(CameraUpdateFactory.zoomTo(intZoom));
		} else {
			// Only a zoom change runs the clamping, scale and cluster updates; a pan at the same
			// zoom only calls onAfterCameraChanged.
			if (mCurrentZoom != position.zoom) {
				Log.e(getClass(), "Zoom changed: " + mCurrentZoom + " " + position.zoom);			
				MainMapLayer currentLayer = mMapLayerContainer.getSelectedLayer();			
				Range zoomRange = currentLayer.getZoomRangeLayered();
				Log.e(getClass(), "Zoomlevel layered: " + zoomRange.getMaximum() + " " + zoomRange.getMinimum());
				// A zoom outside the selected layer's layered range animates to the value
				// Range.match returns. Returning before mCurrentZoom is stored lets the camera
				// change that follows run this check again.
				if (!zoomRange.contains(position.zoom)) {				
					mMap.animateCamera(CameraUpdateFactory.zoomTo(zoomRange.match(position.zoom)));
					Log.e(getClass(), "Camera Animated.");
					return;
				}
				updateMapScaleTextView();
				mCurrentZoom = position.zoom;
				onZoomChanged();
			} else {
				onAfterCameraChanged();
			}
			// The logo is refreshed on every camera change except the whole-zoom snap above.
			setCopyright(position);
		}
	}
	public boolean isFullscreenEnabled() {
		return mFullscreenEnabled;
	}
	/**
	 * Toggles the window's FLAG_FULLSCREEN and the button image, then tells the activity the new
	 * state. Leaving fullscreen is refused while the elevation profile shows in landscape; in that
	 * case neither the flag nor the activity changes.
	 */
	public void toggleFullscreen() {
		Activity activity = getActivity();
		if (!mFullscreenEnabled) {
			mBtnFullscreen.setBackgroundResource(R.drawable.btn_kleiner);
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// when elevationprofilefragment is active, not allow to disable fullscreen mode during landscape mode is active
			if (isElevationProfileFragmentShowing() && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
				return;
			}
			mBtnFullscreen.setBackgroundResource(R.drawable.btn_groesser);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mFullscreenEnabled = !mFullscreenEnabled;
		((MapFragmentContainerHolder) activity).onFragmentFullscreenToggled(mFullscreenEnabled);
	}
	/**
	 * Sets all three texts on each call and shows the bar if it was GONE; hideInfoBar hides it
	 * again.
	 */
	public void showInfoBar(String left, String center, String right) {
		mTextViewLeftInfoBar.setText(left);
		mTextViewCenterInfoBar.setText(center);
		mTextViewRightInfoBar.setText(right);
		if (mInfoBar.getVisibility() == View.GONE)
			mInfoBar.setVisibility(View.VISIBLE);
	}
	public void hideInfoBar() {
		if (mInfoBar.getVisibility() == View.VISIBLE)
			mInfoBar.setVisibility(View.GONE);
	}
	/**
	 * Returns null before the first onResume and whenever Play Services were found missing.
	 */
	public GoogleMap getMap() {
		return mMap;
	}
	public MapClusterEngine getClusterEngine() {
		return mClusterEngine;
	}
	public boolean playServicesMissing() {
		return mPlayServicesMissing;
	}

	/**
	 * Hooks that subclasses may override; by default a zoom change reclusters and a pan is
	 * forwarded to the cluster engine.
	 */
	protected void onZoomChanged() {
		mClusterEngine.updateClusters();
	}
	protected void onAfterCameraChanged() {
		mClusterEngine.onMapAfterCameraChanged();		
	}
	/**
	 * Closes the compass overlay first so its view is removed. The tag on the additional button
	 * records that it was visible, so showAllButtons restores it only in that case.
	 */
	protected void hideAllButtons() {
		if (mCompassViewEnabled) {
			toggleCompassView();
		}
		mBtnCompass.setVisibility(View.GONE);
		mBtnFullscreen.setVisibility(View.GONE);
		mBtnLocation.setVisibility(View.GONE);
		mBtnLayer.setVisibility(View.GONE);
		if (mBtnAdditional.getVisibility() == View.VISIBLE) {
			mBtnAdditional.setTag(Boolean.valueOf(true));
			mBtnAdditional.setVisibility(View.GONE);
		}
	}
	/**
	 * Shows the four fixed buttons unconditionally, including any hidden by arguments, and clears
	 * the coordinate text when no fix is known.
	 */
	protected void showAllButtons() {
		mBtnCompass.setVisibility(View.VISIBLE);
		mBtnFullscreen.setVisibility(View.VISIBLE);
		mBtnLocation.setVisibility(View.VISIBLE);
		mBtnLayer.setVisibility(View.VISIBLE);
		if (mBtnAdditional.getTag() != null) {
			mBtnAdditional.setTag(null);
			mBtnAdditional.setVisibility(View.VISIBLE);
		}
		Location location = mLocationManagement.getLastKnownLocation();
		if (location != null) {
			updateLocationDegreesTextView(location);
		} else {
			mTextViewLocationDegrees.setText("");
		}
	}
	protected Location getLastKnownLocation() {
		return mLocationManagement.getLastKnownLocation();
	}
	/**
	 * Returns false and shows a short toast when the GPS provider is disabled.
	 */
	protected boolean gpsActivated() {
		boolean enabled = true;
		if (!mLocationManagement.isGpsProviderEnabled()) {
			Toast.makeText(getActivity(), R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
			enabled = false;
		}
		return enabled;
	}
	/**
	 * Height of the bottom row that holds the coordinate text; it is 0 until that row has been
	 * laid out.
	 */
	protected int getBottomLayoutHeight() {
		return ((View) mTextViewLocationDegrees.getParent()).getHeight();
	}
	protected View getMapLogoImageView() {
		return mImageViewMapLogo;
	}

	/**
	 * Route guidance always zooms to the selected layer's maximum, capped at 16 in offline mode (a
	 * maximum of 18 becomes 16). It centers on the last fix when there is one and hides the map's
	 * own location dot.
	 */
	private void moveCameraToStartingPoint() {
		Location location = mLocationManagement.getLastKnownLocation();
		if (mLocationTrackingMode == LocationTrackingMode.ROUTE_GUIDANCE) {
			mMap.setMyLocationEnabled(false);
			int maxZoom = mMapLayerContainer.getSelectedLayer().getZoomRange().getMaximum();
			if (mOfflineMode)
				maxZoom = Math.min(maxZoom, 16);
			if (location == null) {
				mMap.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
			} else {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(location.getLatitude(), location.getLongitude()),
						maxZoom)
				);
			}
		} else if (!mCameraInitialized) {
			// Other modes place the camera only once per fragment instance: at zoom 15 on the user
			// when AppProperties asks for it and a fix exists, otherwise at zoom 12 on the start
			// point from string resources.
			mCameraInitialized = true;
			if (AppProperties.startMapAtUserPosition() && location != null) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
						location.getLongitude()), 15));
			} else {
				// The start point resources must parse as doubles; parseDouble throws
				// NumberFormatException otherwise.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double
						.parseDouble(mResources.getString(R.string.startpoint_lat)), Double
						.parseDouble(mResources.getString(R.string.startpoint_lon))), 12));
			}
		}
	}
	/**
	 * Enabling hides the action bar, fixes the requested orientation to the current one and adds
	 * the compass layer's view as the last child; tapping that view deactivates it and toggles
	 * back. Disabling removes the last child of the fragment's root and returns to sensor-driven
	 * orientation, so the compass view must still be the last child at that point.
	 */
	private void toggleCompassView() {
		ViewGroup group = (ViewGroup) getView();
		if (!mCompassViewEnabled) {
			// activate compass view
			getSherlockActivity().getSupportActionBar().hide();
			final CompassLayer compassLayer = new CompassLayer(getActivity());
			getSherlockActivity().setRequestedOrientation(OrientationUtils.getScreenOrientation(getActivity()));
			compassLayer.getView().setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					compassLayer.deactivate();
					toggleCompassView();
				}
			});
			group.addView(compassLayer.activate().getView());
		} else {
			// deactivate compass view
			getSherlockActivity().getSupportActionBar().show();
			getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			group.removeViewAt(group.getChildCount() - 1);
		}
		mCompassViewEnabled = !mCompassViewEnabled;
		((MapFragmentContainerHolder) getActivity()).onCompassToggled(mCompassViewEnabled);
	}
	/**
	 * Applies the mode just chosen by the location button.
	 */
	private void updateTracking() {
		Location location = getLastKnownLocation();
		switch (mLocationTrackingMode) {
			case NONE:
				// NONE stops sensor updates, animates back to north-up and flat at the same zoom,
				// hides the course image, ends accurate tracking and gives the gestures back.
				mSensorManager.unregisterListener(this);
				LatLng center;
				if (location == null) {
					center = mMap.getCameraPosition().target;
				} else {
					center = new LatLng(location.getLatitude(), location.getLongitude());
				}
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().bearing(
						0).tilt(0).zoom(mMap.getCameraPosition().zoom).target(center).build()));
				mBtnLocation.setBackgroundResource(R.drawable.btn_ort_inact);
				mImageTrackingCourse.setVisibility(View.GONE);
				mLocationManagement.disableAccurateTracking(this);
				mMap.getUiSettings().setAllGesturesEnabled(true);
				break;
			case TRACK:
				// TRACK jumps to zoom 15 at the last fix, if there is one. The button shows active
				// only when accurate tracking could be enabled; otherwise a GPS toast appears and
				// the button image stays as it was.
				if (location != null) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
							location.getLatitude(), location.getLongitude()), 15));
				}
				if (mLocationManagement.enableAccurateTracking(this)) {
					mBtnLocation.setBackgroundResource(R.drawable.btn_ort_act);
				} else {
					Toast.makeText(getActivity(), R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
				}
				break;
			case TRACK_N_ROTATE:
				// TRACK_N_ROTATE leaves accurate tracking from TRACK on and registers the
				// orientation sensor at game rate, faster than the normal rate used on resume. It
				// disables gestures so the user cannot pan against the rotation.
				mBtnLocation.setBackgroundResource(R.drawable.btn_ort_richtung);
				mSensorAnimationLock = null;
				mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
				mMap.getUiSettings().setAllGesturesEnabled(false);
				break;
		}
	}
	/**
	 * Formats latitude and longitude through LocationManagement with " N" and " O" suffixes, and
	 * appends the altitude rounded to whole meters when there is one, so 512.6 becomes " (513 m)".
	 * A null location leaves the text unchanged.
	 */
	private void updateLocationDegreesTextView(Location location) {
		if (location != null) {
			String degrees = mLocationManagement.getCoordinateDegreesString(location.getLatitude()) + " N, "
					+ mLocationManagement.getCoordinateDegreesString(location.getLongitude()) + " O";
			if (location.hasAltitude()) {
				long altitude = Math.round(location.getAltitude());
				degrees = degrees.concat(" (" + Long.toString(altitude) + " m)");
			}
			mTextViewLocationDegrees.setText(degrees);
		}
	}
	
	/**
	 * Replaces everything in the fragment's root view with a message and an install button;
	 * padding and margins are in raw pixels.
	 */
	private void handleMissingPlayServices() {
		ViewGroup group = (ViewGroup) getView();
		group.removeAllViews();
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setPadding(20, 20, 20, 20);
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView textView = new TextView(getActivity());
		textView.setText(R.string.Zur_Nutzung_der_Karte_sind_die_Google_Play_Dienste_erforderlich__welche_auf_Ihrem_Telefon_nicht_installiert_sind_);
		layout.addView(textView, lParams);		
		Button button = new Button(getActivity());
		button.setText(R.string.Google_Play_Dienste_installieren);
		button.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
		        // The market URI is tried first; when no activity can handle it, the same page
		        // opens through the https store URL.
		        try {
		            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
		        } catch (ActivityNotFoundException e) {
		            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
		        }
			}			
		});
		lParams.gravity = Gravity.CENTER_HORIZONTAL;
		lParams.setMargins(0, 20, 0, 0);
		layout.addView(button, lParams);
		group.addView(layout);
		group.invalidate();
	}

	/**
	 * Sets the Google map type and the logo from the layer type, then swaps the tile overlays for
	 * the selected layer's list.
	 */
	private void organizeLayers(MainMapLayer selectedLayer, boolean adjustZoomLevel) {
		MapLayerType layerType = selectedLayer.getLayerType();
		// change google map ground tile overlay
		mMap.setMapType(layerType.getGoogleMapType());
		// set the logo of the layer
		mImageViewMapLogo.setBackgroundResource(layerType.getLogoResId());
		// remove old overlay
		for (TileOverlay tileOverlay : mTileOverlays) {
			tileOverlay.remove();
		}
		mTileOverlays.clear();
		// add new overlays in correct order
		List<TileOverlayOptions> selectedOverlays = selectedLayer.getOverlays();
		// A zIndex of i/size keeps overlays in list order between 0 and 1: three entries get 0,
		// 0.33 and 0.67, so later ones draw on top. Null entries are skipped but still use up
		// their index.
		for (int i = 0; i < selectedOverlays.size(); i++) {
			TileOverlayOptions toOptions = selectedOverlays.get(i);
			if (toOptions != null) {
				toOptions.zIndex((float) i / (float) selectedOverlays.size());
				mTileOverlays.add(mMap.addTileOverlay(toOptions));
			}
		}
		// adjust zoom level to match the new layer borders
		if (adjustZoomLevel) {
			onCameraChange(mMap.getCameraPosition());
		}
	}
	/**
	 * No buttons are set, so the dialog ends through cancel; at that point the layer now selected
	 * in MapLayerContainer is applied and the activity is notified.
	 */
	private void showLayerSelectionDialog() {
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
		adBuilder.setTitle(R.string.Kartentyp_waehlen_);		
		adBuilder.setView(new MapSelectionView(getActivity()));		
		adBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				organizeLayers(mMapLayerContainer.getSelectedLayer(), true);
				((MapFragmentContainerHolder) getActivity()).onSelectedLayerChanged();
			}
		}).show();
	}
	/**
	 * Only tile-only maps (MAP_TYPE_NONE) get a logo here; other map types keep the one
	 * organizeLayers set. At zoom 6 or below one fixed logo is used. Above that, only the three
	 * checked layer types with OSM content change the logo, and other layers keep the current one.
	 */
	private void setCopyright(CameraPosition position) {		
		if (mMap.getMapType() != GoogleMap.MAP_TYPE_NONE) return;
		if (position.zoom <= 6) {
			mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_naturalearth);
		} else {
			MainMapLayer selectedLayer = mMapLayerContainer.getSelectedLayer();
			Log.e(getClass(), "containsOSMContent = " + selectedLayer.containsOSMContent());
			if (selectedLayer.containsOSMContent()) {
				if (selectedLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_SUMMER
						|| selectedLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_WINTER
						|| selectedLayer.getLayerType() == MapLayerType.SWISSTOPO) {
					int innerLogoId;
					int outerLogoId;
					if (selectedLayer.getLayerType() == MapLayerType.SWISSTOPO) {
						innerLogoId = R.drawable.img_logo_swisstopo;
						outerLogoId = R.drawable.img_logo_openstreetmap_swisstopo;
					} else {
						innerLogoId = R.drawable.img_logo_outdooractive;
						outerLogoId = R.drawable.img_logo_outdooractive_osm;
					}
					// Below the layer's minimum zoom the OSM logo is shown without testing any
					// polygons.
					if (position.zoom < selectedLayer.getZoomRange().getMinimum()) {
						mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_openstreetmap);
						return;
					}
					// current layer is one we support
					Polygon[] innerPolygons = MapPolygons.getInnerPolygons(selectedLayer.getLayerType());
					// Inner polygons are tested before outer ones and the first polygon containing
					// the camera target decides; a target in neither set gets the OSM logo.
					if (innerPolygons != null && innerPolygons.length > 0) {
						for (int i = 0; i < innerPolygons.length; i++) {
							if (innerPolygons[i].contains(position.target)) {
								mImageViewMapLogo.setBackgroundResource(innerLogoId);
								return; // we can exit here
							}
						}
					}
					Polygon[] outerPolygons = MapPolygons.getOuterPolygons(selectedLayer.getLayerType());
					if (outerPolygons != null && outerPolygons.length > 0) {
						for (int i = 0; i < outerPolygons.length; i++) {
							if (outerPolygons[i].contains(position.target)) {
								mImageViewMapLogo.setBackgroundResource(outerLogoId);
								return; // we can exit here
							}
						}
					}
					// Data is from OSM
					mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_openstreetmap);
				}
			}
		}
	}
	/**
	 * Measures the ground distance along the bottom edge of the visible region and that edge's
	 * width in screen pixels, then scales the distance to the width of the scale image.
	 */
	private void updateMapScaleTextView() {
		Location locationRight = new Location("Distance"); 
		locationRight.setLatitude(mMap.getProjection().getVisibleRegion().nearRight.latitude);
		locationRight.setLongitude(mMap.getProjection().getVisibleRegion().nearRight.longitude);
		Location locationLeft = new Location("Distance");
		locationLeft.setLatitude(mMap.getProjection().getVisibleRegion().nearLeft.latitude);
		locationLeft.setLongitude(mMap.getProjection().getVisibleRegion().nearLeft.longitude);
		float distanceGeoPoints = locationRight.distanceTo(locationLeft);
		Point pointRight = mMap.getProjection().toScreenLocation(mMap.getProjection().getVisibleRegion().nearRight);
		Point pointLeft = mMap.getProjection().toScreenLocation(mMap.getProjection().getVisibleRegion().nearLeft);
		int distancePixels = pointRight.x - pointLeft.x;		
		
		// calculate factor for map pixels
		double percent = (double) mImageViewMapScale.getWidth() / (double) distancePixels;
		// calculate screen pixels for the map pixels
		double distanceTmp = distanceGeoPoints * percent;
		// Example: the bottom edge spans 1080 px and 5400 m, and a 200 px scale image gives
		// 200/1080 ≈ 0.185, so about 1000 m. Above 10000 m the text switches to whole kilometers
		// by integer division, so 12345 m reads "12 km".
		long distance = Math.round(distanceTmp);
		
		String scale;
		if (distance > 10000) {
			scale = Long.toString(distance / 1000).concat(" km");
		} else {
			scale = Long.toString(distance).concat(" m");
		}
		mTextViewMapScale.setText(scale);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotating to landscape while the elevation profile shows forces fullscreen; together with
		// the refusal in toggleFullscreen, this keeps the profile fullscreen in landscape.
		if (isElevationProfileFragmentShowing() && !isFullscreenEnabled() && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toggleFullscreen();
		}
	}
	
	private boolean isElevationProfileFragmentShowing() {
		return getChildFragmentManager().findFragmentByTag(ELEVATIONPROFILE_TAG) != null;
	}
	/**
	 * Returns false without changes when the container has no results. Otherwise it builds one
	 * Location per routing item as profile waypoints and derives the geometry and total distance
	 * from the results via Routing. It then replaces whatever sits in the additional container
	 * under the profile tag, so repeated calls refresh the profile instead of stacking it.
	 */
	private boolean addElevationProfileFragment(RoutingContainer container) {
		if (container.getResultSize() > 0) {
			// generate all required inputs first
			Vector<RoutingAddress> items = container.getItems();
			ArrayList<Location> waypoints = new ArrayList<Location>();
			Location waypoint;
			for (RoutingAddress item : items) {
				waypoint = new Location("ElevationProfileMarker");
				waypoint.setLatitude(item.getLatitude());
				waypoint.setLongitude(item.getLongitude());
				waypoints.add(waypoint);
			}
			RoutingResult[] results = container.getResultValues().toArray(new RoutingResult[container.getResultValues().size()]);
			String geometry = Routing.getTourGeometryString(results);
			double length = Routing.getTourDistance(results);
			
			// show elevation profile fragment
			getChildFragmentManager().beginTransaction().replace(R.id.additionalFragmentContainer,
					ElevationProfileFragment.newInstance(geometry, length, waypoints), ELEVATIONPROFILE_TAG).commit();
			return true;
		} else {
			return false;
		}
	}
	private void removeElevationProfileFragment() {
		if (isElevationProfileFragmentShowing()) {
			getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().findFragmentByTag(ELEVATIONPROFILE_TAG)).commit();
		}
	}
	/**
	 * Does nothing unless the container has results and the view exists. Otherwise it turns the
	 * additional button into the profile toggle: opening the profile also enters fullscreen, and
	 * closing it leaves fullscreen.
	 */
	public void enableElevationProfileFragment(final RoutingContainer container) {
		if (container.getResultSize() > 0 && getView() != null) {
			mBtnAdditional.setTag(null);
			mBtnAdditional.setVisibility(View.VISIBLE);			
			mBtnAdditional.setBackgroundResource(R.drawable.btn_hoehenprofil);
			mBtnAdditional.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isElevationProfileFragmentShowing()) {
						removeElevationProfileFragment();
						if (isFullscreenEnabled())
							toggleFullscreen();
					} else {
						if (addElevationProfileFragment(container)) {
							if (!isFullscreenEnabled())
								toggleFullscreen();
						}
					}
				}
			});
			// Elevation Profile Panel was showing before, so we need to update the geometry
			if (isElevationProfileFragmentShowing()) {
				// A profile that is already open is replaced so it shows the new container's
				// route.
				if (container.getResultSize() > 0) {
					addElevationProfileFragment(container);
				} else {
					removeElevationProfileFragment();
				}
			}
		}
	}
	/**
	 * Modes of the location button. getNext cycles NONE → TRACK → TRACK_N_ROTATE → NONE, while
	 * ROUTE_GUIDANCE maps to itself, so the button cannot leave route guidance.
	 */
	public enum LocationTrackingMode {
		NONE, TRACK, TRACK_N_ROTATE, ROUTE_GUIDANCE;
		public LocationTrackingMode getNext() {
			switch (this) {
				case NONE:
					return TRACK;
				case TRACK:
					return TRACK_N_ROTATE;
				case TRACK_N_ROTATE:
					return NONE;
				case ROUTE_GUIDANCE:
					return ROUTE_GUIDANCE;
			}
			// Java requires a return after the switch even though every constant is handled above.
			return NONE;
		}
	}
}
