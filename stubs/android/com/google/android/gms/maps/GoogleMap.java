// Stand-in for the map library's GoogleMap, written from the app's use of it.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The map of a {@link SupportMapFragment}: its camera, map type, markers, lines, tile overlays,
 * my-location layer and listeners. Its size is that of the fragment's view. Camera changes take
 * effect at once, so animations finish within the call.
 * <p>
 * After each change (camera, markers, lines, overlays, view size) the map view is brought up to
 * date, and each tile overlay's provider is asked, in the background, for the tiles that cover the
 * visible region at the camera's zoom (rounded to a whole level) that it has not given yet. The
 * view draws the tiles it got, the lines, the own position, and the markers and the info window as
 * views of their own (see {@link MapSurface}).
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;

	private static final float MIN_ZOOM = 2;
	/**
	 * Every camera change is clamped to this fixed range of 2 to 21, whatever the map type or
	 * place. The library's largest zoom varies with both.
	 */
	private static final float MAX_ZOOM = 21;
	/** Tiles kept per overlay, the ones used longest ago dropped first. */
	private static final int TILES_KEPT = 96;

	private final SupportMapFragment mFragment;
	/** The view showing the map, null before the fragment made one. */
	private MapSurface mSurface;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
	/** The tiles of each overlay, by "zoom/x/y"; a null bitmap: the provider has no tile there. */
	private final Map<TileOverlay, OverlayTiles> mTiles = new IdentityHashMap<TileOverlay, OverlayTiles>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** Whether an update of the view and the tiles is posted and not run yet. */
	private boolean mUpdatePosted;
	private final Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			mUpdatePosted = false;
			update();
		}
	};
	/** Told by markers, lines and overlays of their changes. */
	private final Runnable mOnChange = new Runnable() {
		@Override
		public void run() {
			changed();
		}
	};
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private LocationSource mLocationSource;
	/** Last position the location source reported. */
	private Location mMyLocation;
	private final LocationSource.OnLocationChangedListener mLocationListener = location -> {
		mMyLocation = location;
		changed();
	};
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

	/** The fragment's view made anew shows this map. */
	void setSurface(MapSurface surface) {
		mSurface = surface;
		changed();
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		View view = mSurface;
		CameraPosition camera = view == null ? update.apply(mCamera, 0, 0) : update.apply(mCamera, view.getWidth(), view.getHeight());
		mCamera = new CameraPosition(camera.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom)), camera.tilt, camera.bearing);
		changed();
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
		View view = mSurface;
		return view == null ? new Projection(mCamera, 0, 0) : new Projection(mCamera, view.getWidth(), view.getHeight());
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMapType(int type) {
		// The type is only stored and returned. This stub draws no base map of any type, only
		// overlay tiles, lines, the own position and markers, while the library shows road,
		// satellite or terrain imagery for the type.
		mMapType = type;
		changed();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers, mOnChange);
		mMarkers.add(marker);
		changed();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, mPolylines, mOnChange);
		mPolylines.add(polyline);
		changed();
		return polyline;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay tileOverlay = new TileOverlay(options, mTileOverlays, mOnChange);
		mTileOverlays.add(tileOverlay);
		mTiles.put(tileOverlay, new OverlayTiles(options.getTileProvider(), options.getZIndex()));
		changed();
		return tileOverlay;
	}

	/**
	 * Removes all markers, lines and tile overlays.
	 */
	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
		mTileOverlays.clear();
		changed();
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
		changed();
		// With no location source set, enabling the layer activates nothing, and no position is
		// ever drawn. The library then uses its own location provider instead.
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
		// The drag listener is only stored: nothing in this class calls it, so markers here never
		// report drags. The library reports drag start, progress and end for draggable markers.
		mOnMarkerDragListener = listener;
	}

	// ------------------------------------------------------------------ the stand-in's own work

	/** Brings the view and the tiles up to date once the current message is done. */
	void changed() {
		if (!mUpdatePosted) {
			mUpdatePosted = true;
			mMainHandler.post(mUpdate);
		}
	}

	private void update() {
		// overlays removed meanwhile take their tiles with them
		mTiles.keySet().retainAll(mTileOverlays);
		View view = mSurface;
		if (view != null) {
			mSurface.sync();
		}
		requestTiles();
	}

	/** The zoom level of the tiles drawn for the camera's zoom. */
	private int tileZoom() {
		return Math.round(mCamera.zoom);
	}

	/**
	 * The tiles (x, y at the tile zoom) that cover the view: x not wrapped (the world repeats
	 * side by side), y within the world. Null while the view has no size.
	 */
	private int[] visibleTiles() {
		View view = mSurface;
		if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
			return null;
		}
		Projection projection = getProjection();
		double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
		double north = Double.POSITIVE_INFINITY, south = Double.NEGATIVE_INFINITY;
		int[][] corners = { { 0, 0 }, { view.getWidth(), 0 }, { 0, view.getHeight() }, { view.getWidth(), view.getHeight() } };
		for (int[] corner : corners) {
			double[] world = projection.toWorld(corner[0], corner[1]);
			west = Math.min(west, world[0]);
			east = Math.max(east, world[0]);
			north = Math.min(north, world[1]);
			south = Math.max(south, world[1]);
		}
		int tiles = 1 << tileZoom();
		double tileWorld = (double) Projection.TILE_SIZE / tiles;
		int minX = (int) Math.floor(west / tileWorld);
		int maxX = (int) Math.floor(east / tileWorld);
		if (maxX - minX >= tiles) {
			maxX = minX + tiles - 1;
		}
		int minY = Math.max(0, (int) Math.floor(north / tileWorld));
		int maxY = Math.min(tiles - 1, (int) Math.floor(south / tileWorld));
		return new int[] { minX, maxX, minY, maxY };
	}

	private static String tileKey(int zoom, int x, int y) {
		return zoom + "/" + x + "/" + y;
	}

	/** Asks each overlay's provider, on the background pool, for the visible tiles it has not given yet. */
	private void requestTiles() {
		int[] range = visibleTiles();
		if (range == null) {
			return;
		}
		final int zoom = tileZoom();
		int tiles = 1 << zoom;
		for (final OverlayTiles overlay : mTiles.values()) {
			final List<int[]> wanted = new ArrayList<int[]>();
			for (int y = range[2]; y <= range[3]; y++) {
				for (int ix = range[0]; ix <= range[1]; ix++) {
					int x = ((ix % tiles) + tiles) % tiles;
					String key = tileKey(zoom, x, y);
					if (!overlay.bitmaps.containsKey(key) && overlay.pending.add(key)) {
						wanted.add(new int[] { x, y });
					}
				}
			}
			if (wanted.isEmpty()) {
				continue;
			}
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					for (final int[] xy : wanted) {
						final String key = tileKey(zoom, xy[0], xy[1]);
						Tile tile;
						try {
							tile = overlay.provider.getTile(xy[0], xy[1], zoom);
						} catch (RuntimeException e) {
							tile = null;
						}
						final boolean answered = tile != null;
						final Bitmap bitmap = tile == null || tile == TileProvider.NO_TILE || tile.data == null ? null
								: BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								overlay.pending.remove(key);
								// null: no tile at this time, asked again with the next change
								if (answered) {
									overlay.bitmaps.put(key, bitmap);
								}
								View view = mSurface;
								if (view != null) {
									view.invalidate();
								}
							}
						});
					}
				}
			});
		}
	}

	/** Draws what the map shows beneath the markers: tiles by z-index, lines, own position. */
	void draw(Canvas canvas, int width, int height) {
		int[] range = visibleTiles();
		Projection projection = getProjection();
		if (range != null && !mTiles.isEmpty()) {
			int zoom = tileZoom();
			int tiles = 1 << zoom;
			double scale = Math.pow(2, mCamera.zoom);
			double tileWorld = (double) Projection.TILE_SIZE / tiles;
			double targetX = Projection.worldX(mCamera.target.longitude);
			double targetY = Projection.worldY(mCamera.target.latitude);
			List<OverlayTiles> overlays = new ArrayList<OverlayTiles>(mTiles.values());
			Collections.sort(overlays, (a, b) -> Float.compare(a.zIndex, b.zIndex));
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.save();
			// Only the bearing turns the tiles. The camera's tilt is not applied, so a tilted
			// camera still shows them flat from above, where the library draws the map in
			// perspective.
			canvas.rotate(-mCamera.bearing, width / 2f, height / 2f);
			for (OverlayTiles overlay : overlays) {
				for (int y = range[2]; y <= range[3]; y++) {
					for (int ix = range[0]; ix <= range[1]; ix++) {
						Bitmap bitmap = overlay.bitmaps.get(tileKey(zoom, ((ix % tiles) + tiles) % tiles, y));
						if (bitmap != null) {
							float left = (float) (width / 2.0 + (ix * tileWorld - targetX) * scale);
							float top = (float) (height / 2.0 + (y * tileWorld - targetY) * scale);
							float size = (float) (tileWorld * scale);
							canvas.drawBitmap(bitmap, null, new RectF(left, top, left + size, top + size), paint);
						}
					}
				}
			}
			canvas.restore();
		}
		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setStyle(Paint.Style.STROKE);
		// Lines are drawn after every tile overlay, so they always lie above the tiles, in the
		// order they were added. In the library one z-index orders lines and tile overlays
		// together.
		for (Polyline polyline : mPolylines) {
			if (!polyline.isVisible() || polyline.getPoints().size() < 2) {
				continue;
			}
			Path path = new Path();
			boolean first = true;
			for (LatLng point : polyline.getPoints()) {
				Point p = projection.toScreenLocation(point);
				if (first) {
					path.moveTo(p.x, p.y);
					first = false;
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			line.setColor(polyline.getColor());
			line.setStrokeWidth(polyline.getWidth());
			canvas.drawPath(path, line);
		}
		if (mMyLocationEnabled && mMyLocation != null) {
			Point p = projection.toScreenLocation(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()));
			// The own position is a plain white-ringed blue dot of fixed size, with none of the
			// accuracy circle the library draws around it.
			Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
			dot.setColor(0xffffffff);
			canvas.drawCircle(p.x, p.y, 9, dot);
			dot.setColor(0xff2a7ae2);
			canvas.drawCircle(p.x, p.y, 7, dot);
		}
	}

	List<Marker> markers() {
		return mMarkers;
	}

	InfoWindowAdapter infoWindowAdapter() {
		return mInfoWindowAdapter;
	}

	/**
	 * A tap on a marker: its listener first; unless that took it, the camera moves to the marker
	 * and its info window opens.
	 */
	void markerTapped(Marker marker) {
		if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		if (mMarkers.contains(marker)) {
			animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			marker.showInfoWindow();
		}
	}

	void infoWindowTapped(Marker marker) {
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** A tap on the map itself closes the info window, then goes to the map's click listener. */
	void mapTapped(Point point, boolean longPress) {
		for (Marker marker : new ArrayList<Marker>(mMarkers)) {
			if (marker.isInfoWindowShown()) {
				marker.hideInfoWindow();
			}
		}
		LatLng position = getProjection().fromScreenLocation(point);
		if (longPress && mOnMapLongClickListener != null) {
			mOnMapLongClickListener.onMapLongClick(position);
		} else if (!longPress && mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(position);
		}
	}

	/** The tiles an overlay's provider has given, and the ones asked for. */
	private static final class OverlayTiles {
		final TileProvider provider;
		final float zIndex;
		final Map<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				return size() > TILES_KEPT;
			}
		};
		final Set<String> pending = new HashSet<String>();

		OverlayTiles(TileProvider provider, float zIndex) {
			this.provider = provider;
			this.zIndex = zIndex;
		}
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
