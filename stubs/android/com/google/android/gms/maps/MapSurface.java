// Stand-in for the map library's map view, written from the app's use of the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The view of a {@link SupportMapFragment}: a plain light area on which the map draws its tiles,
 * lines and own position; each marker is an image view (described by its title, as the library
 * does for accessibility) and the info window a view above its marker. A tap on a marker, on the
 * info window or on the map (held: a long press) goes to the map's listeners.
 */
final class MapSurface extends FrameLayout {
	private static final int BACKGROUND_COLOR = 0xffeeebe4;

	private final GoogleMap mMap;
	private final Map<Marker, ImageView> mMarkerViews = new IdentityHashMap<Marker, ImageView>();
	private View mInfoWindow;
	private Marker mInfoWindowMarker;
	private long mDownTime;
	private static Bitmap sDefaultPin;

	MapSurface(Context context, GoogleMap map) {
		super(context);
		mMap = map;
		setBackgroundColor(BACKGROUND_COLOR);
		setWillNotDraw(false);
	}

	/** Makes the marker views and the info window match the map's markers. */
	void sync() {
		for (Iterator<Map.Entry<Marker, ImageView>> i = mMarkerViews.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Marker, ImageView> entry = i.next();
			if (!mMap.markers().contains(entry.getKey())) {
				removeView(entry.getValue());
				i.remove();
			}
		}
		Marker shown = null;
		for (final Marker marker : mMap.markers()) {
			ImageView view = mMarkerViews.get(marker);
			if (view == null) {
				view = new ImageView(getContext());
				view.setOnClickListener(v -> mMap.markerTapped(marker));
				mMarkerViews.put(marker, view);
				addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			BitmapDescriptor icon = marker.icon();
			Bitmap bitmap = icon == null ? null : icon.bitmap(getResources());
			view.setImageBitmap(bitmap != null ? bitmap : defaultPin());
			view.setRotation(marker.getRotation());
			view.setContentDescription(marker.getTitle());
			if (marker.isInfoWindowShown()) {
				shown = marker;
			}
		}
		if (mInfoWindow != null) {
			removeView(mInfoWindow);
			mInfoWindow = null;
		}
		mInfoWindowMarker = shown;
		if (shown != null) {
			mInfoWindow = infoWindow(shown);
		}
		if (mInfoWindow != null) {
			// first among the views, as found by its description before the marker, and drawn
			// and touched above the markers
			mInfoWindow.setTranslationZ(1);
			addView(mInfoWindow, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		requestLayout();
		invalidate();
	}

	/**
	 * The window the adapter makes, else its contents in the default frame, else the title and
	 * snippet in the default frame; none for a marker without a title, as the library shows none.
	 */
	private View infoWindow(final Marker marker) {
		if (marker.getTitle() == null) {
			return null;
		}
		GoogleMap.InfoWindowAdapter adapter = mMap.infoWindowAdapter();
		View window = adapter == null ? null : adapter.getInfoWindow(marker);
		FrameLayout frame = new FrameLayout(getContext());
		if (window == null) {
			View contents = adapter == null ? null : adapter.getInfoContents(marker);
			if (contents == null) {
				LinearLayout texts = new LinearLayout(getContext());
				texts.setOrientation(LinearLayout.VERTICAL);
				TextView title = new TextView(getContext());
				title.setText(marker.getTitle());
				title.setTextColor(0xff202020);
				title.setTypeface(null, android.graphics.Typeface.BOLD);
				texts.addView(title);
				if (marker.getSnippet() != null) {
					TextView snippet = new TextView(getContext());
					snippet.setText(marker.getSnippet());
					snippet.setTextColor(0xff505050);
					texts.addView(snippet);
				}
				contents = texts;
			}
			frame.setBackgroundColor(0xffffffff);
			int padding = Math.round(8 * getResources().getDisplayMetrics().density);
			frame.setPadding(padding, padding, padding, padding);
			window = contents;
		}
		// The window stays a live view here, so views inside an adapter's window can take their
		// own taps; the library draws the window as a still image, and only the whole window is
		// tappable.
		frame.addView(window);
		frame.setContentDescription(marker.getTitle());
		frame.setOnClickListener(v -> mMap.infoWindowTapped(marker));
		return frame;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Projection projection = mMap.getProjection();
		int markerTop = 0;
		Point anchor = null;
		for (Map.Entry<Marker, ImageView> entry : mMarkerViews.entrySet()) {
			Marker marker = entry.getKey();
			View view = entry.getValue();
			Point p = projection.toScreenLocation(marker.getPosition());
			int w = view.getMeasuredWidth();
			int h = view.getMeasuredHeight();
			int l = Math.round(p.x - marker.anchorU() * w);
			int t = Math.round(p.y - marker.anchorV() * h);
			view.layout(l, t, l + w, t + h);
			view.setPivotX(marker.anchorU() * w);
			view.setPivotY(marker.anchorV() * h);
			// a user finds only what lies on the screen
			view.setVisibility(l + w > 0 && t + h > 0 && l < getWidth() && t < getHeight() ? VISIBLE : INVISIBLE);
			if (marker == mInfoWindowMarker) {
				markerTop = t;
				anchor = p;
			}
		}
		if (mInfoWindow != null && anchor != null) {
			int w = mInfoWindow.getMeasuredWidth();
			int h = mInfoWindow.getMeasuredHeight();
			mInfoWindow.layout(anchor.x - w / 2, markerTop - h, anchor.x - w / 2 + w, markerTop);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mMap.changed();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mMap.draw(canvas, getWidth(), getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch, a drag included, ends as a tap or long press on release; the library pans and
		// zooms the map under such gestures and does not report them as taps.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownTime = event.getEventTime();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			boolean longPress = event.getEventTime() - mDownTime >= ViewConfiguration.getLongPressTimeout();
			mMap.mapTapped(new Point(Math.round(event.getX()), Math.round(event.getY())), longPress);
		}
		return true;
	}

	/** The library's default marker: a red pin. */
	private static Bitmap defaultPin() {
		if (sDefaultPin == null) {
			sDefaultPin = Bitmap.createBitmap(22, 34, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(sDefaultPin);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xffd23b2f);
			canvas.drawCircle(11, 11, 10, paint);
			canvas.drawRect(9, 11, 13, 34, paint);
			paint.setColor(0xff8c1f17);
			canvas.drawCircle(11, 11, 4, paint);
		}
		return sDefaultPin;
	}
}
