/*
 * Represents one named geographic point for the augmented reality view. calcRelativePosition turns
 * the user's location into distance, bearing and elevation. update projects that direction through
 * the rotation matrix and camera angles onto the view and stores the screen position and bounds.
 * draw then paints the icon and label there, and handleClick tests touches against the same
 * bounds. Each frame must call update before draw and before relying on handleClick; a marker that
 * was not visible after the last update is neither drawn nor clickable.
 */
package de.mirorix.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Location;

/**
 * A named point at a geographic position. It keeps its distance and direction from the user's
 * location, works out where it appears on the camera view from the device orientation, and draws
 * its icon there with its name above.
 */
public class ARMarker {

	/** Text size of the name label, in dp. */
	private static final float LABEL_TEXT_SIZE = 14f;
	/** Gap between icon and label, in dp. */
	private static final float LABEL_GAP = 2f;

	/** Icon drawn centred on the marker's screen position; subclasses set it. */
	protected PaintableObject gpsSymbol = null;

	private final String mName;
	private final double mLatitude;
	private final double mLongitude;
	/**
	 * Altitude in metres, compared with the user's altitude to get the elevation angle.
	 */
	private final double mAltitude;

	private final PaintableText mLabel;
	/**
	 * The gap is already converted to pixels here.
	 */
	private final float mLabelGap;

	/** Distance in metres, bearing and elevation in degrees, as seen from the current location. */
	private double mDistance = 0;
	private double mBearing = 0;
	private double mElevation = 0;

	/** Screen position from the last update, and whether the marker is shown there. */
	private boolean mVisible = false;
	private float mScreenX;
	private float mScreenY;
	/** How far the label is moved up to keep clear of other labels, in pixels. */
	private float mLabelShift = 0;
	/**
	 * Union of the label and icon boxes in view pixels. It is reused every frame, and handleClick
	 * tests touches against it.
	 */
	private final RectF mBounds = new RectF();

	public ARMarker(Context context, String name, double latitude, double longitude, double altitude, int color) {
		mName = name;
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;

		float density = context.getResources().getDisplayMetrics().density;
		// The size is converted to pixels: at density 2, 14 dp becomes 28 px.
		int textSize = Math.round(LABEL_TEXT_SIZE * density);
		mLabel = new PaintableText(name, color, textSize, true);
		// The label measures its box with its current font size, so it is measured again once the
		// size is set.
		mLabel.setFontSize(textSize);
		mLabel.set(name, color, textSize, true);
		mLabelGap = LABEL_GAP * density;

		// A marker created after a location is known is positioned at once. Otherwise ARData
		// positions it when the location is set.
		Location location = ARData.getCurrentLocation();
		if (location != null) {
			calcRelativePosition(location);
		}
	}

	public String getName() {
		return mName;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getAltitude() {
		return mAltitude;
	}

	/** Distance from the current location in metres. */
	public double getDistance() {
		return mDistance;
	}

	/**
	 * Works out distance, bearing and elevation angle from the given location.
	 */
	void calcRelativePosition(Location location) {
		float[] results = new float[2];
		// results[0] is the distance in metres; results[1] is the initial bearing in degrees east
		// of true north.
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), mLatitude, mLongitude, results);
		mDistance = results[0];
		mBearing = results[1];
		mElevation = Calculator.calculateAltitudeBasedAngle(results[0], location.getAltitude(), mAltitude);
	}

	/**
	 * Projects the marker onto a view of the given size, as the camera sees it with the given
	 * orientation (screen to world rotation matrix) and view angles, then moved by the
	 * translation.
	 *
	 * @return whether the marker is within range (metres) and shows on the view
	 */
	boolean update(float[] rotation, int width, int height, float angleWidth, float angleHeight, float range,
			float translationX, float translationY) {
		// Both values are cleared first, so a marker that drops out of range or behind the camera
		// is no longer drawn or clickable.
		mVisible = false;
		mLabelShift = 0;
		// range is in metres here, while ARData keeps the radius in km.
		if (mDistance > range) {
			return false;
		}

		// Direction to the marker in world coordinates: east, north, up
		double elevation = Math.toRadians(mElevation);
		double bearing = Math.toRadians(mBearing);
		// A unit vector: bearing 90 and elevation 0 give east 1, north 0, up 0.
		double east = Math.cos(elevation) * Math.sin(bearing);
		double north = Math.cos(elevation) * Math.cos(bearing);
		double up = Math.sin(elevation);

		// The same direction in screen coordinates (the transposed matrix turns world into screen)
		double x = rotation[0] * east + rotation[3] * north + rotation[6] * up;
		double y = rotation[1] * east + rotation[4] * north + rotation[7] * up;
		// The camera looks along screen -z, so the distance ahead is the negated z component. Zero
		// or less means the marker lies beside or behind the camera.
		double forward = -(rotation[2] * east + rotation[5] * north + rotation[8] * up);
		if (forward <= 0) {
			// behind the camera
			return false;
		}

		// This is a pinhole focal length in pixels. A width of 1080 with a 60 degree angle gives
		// 540 / tan 30° ≈ 935.
		double focalX = (width / 2.0) / Math.tan(Math.toRadians(angleWidth) / 2.0);
		double focalY = (height / 2.0) / Math.tan(Math.toRadians(angleHeight) / 2.0);
		mScreenX = (float) (width / 2.0 + focalX * x / forward) + translationX;
		// Screen y grows downwards while the direction's y points up, hence the minus sign.
		mScreenY = (float) (height / 2.0 - focalY * y / forward) + translationY;

		computeBounds();
		// A marker counts as visible when any part of its icon or label overlaps the view, so a
		// label may show while its point is just off the edge.
		mVisible = RectF.intersects(mBounds, new RectF(0, 0, width, height));
		return mVisible;
	}

	/** Box of the label as placed by the last update. */
	RectF getLabelBounds() {
		float iconHeight = gpsSymbol != null ? gpsSymbol.getHeight() : 0;
		// The label sits above the icon. Its centre is moved up by half the icon, the gap, half
		// the label and the collision shift.
		float centerY = mScreenY - iconHeight / 2f - mLabelGap - mLabel.getHeight() / 2f - mLabelShift;
		return new RectF(mScreenX - mLabel.getWidth() / 2f, centerY - mLabel.getHeight() / 2f,
				mScreenX + mLabel.getWidth() / 2f, centerY + mLabel.getHeight() / 2f);
	}

	/** Moves the label up by the given pixels to keep it clear of other labels. */
	void setLabelShift(float shift) {
		mLabelShift = shift;
		// The bounds follow the shifted label so touches hit where it is drawn.
		computeBounds();
	}

	private void computeBounds() {
		mBounds.set(getLabelBounds());
		if (gpsSymbol != null) {
			mBounds.union(mScreenX - gpsSymbol.getWidth() / 2f, mScreenY - gpsSymbol.getHeight() / 2f,
					mScreenX + gpsSymbol.getWidth() / 2f, mScreenY + gpsSymbol.getHeight() / 2f);
		}
	}

	/**
	 * Draws icon and label where the last update placed them.
	 */
	void draw(Canvas canvas) {
		if (!mVisible) {
			return;
		}
		drawIcon(canvas);
		// The icon may only now exist, so the label is placed after drawing it.
		computeBounds();
		RectF label = getLabelBounds();
		canvas.save();
		// Paintables draw around the canvas origin, so the canvas is moved to the label's centre
		// first.
		canvas.translate(label.centerX(), label.centerY());
		mLabel.paint(canvas);
		canvas.restore();
	}

	/**
	 * Draws the icon, if there is one, centred on the marker's screen position.
	 */
	public void drawIcon(Canvas canvas) {
		if (gpsSymbol == null) {
			return;
		}
		canvas.save();
		canvas.translate(mScreenX, mScreenY);
		gpsSymbol.paint(canvas);
		canvas.restore();
	}

	/**
	 * Tells whether a touch at the given view coordinates hits the marker's icon or label as last
	 * drawn.
	 */
	public boolean handleClick(float x, float y) {
		return mVisible && mBounds.contains(x, y);
	}
}
