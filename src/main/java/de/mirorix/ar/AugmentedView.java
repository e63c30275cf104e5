/*
 * Redraws all markers on every onDraw. It reads the rotation, range and view angles from ARData,
 * updates every marker's screen position, keeps the visible markers sorted by distance, optionally
 * moves labels apart, and draws from far to near. The drag offset lives here and is added to every
 * marker's position.
 */
package de.mirorix.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Transparent view over the camera picture that draws the markers of {@link ARData} where the
 * camera sees them.
 */
public class AugmentedView extends View {

	/** Offset in pixels the user has dragged the markers by. */
	private float mTranslationX = 0;
	private float mTranslationY = 0;

	public AugmentedView(Context context) {
		super(context);
	}

	/**
	 * Moves the markers by the given distance in pixels, on top of earlier moves. Dragging lines
	 * them up with the peaks in the picture when the compass is off.
	 */
	public void setTranslationOnActionUp(float dx, float dy) {
		mTranslationX += dx;
		mTranslationY += dy;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		float[] rotation = ARData.getRotationMatrix();
		// ARData keeps the radius in km, while ARMarker.update compares metres: 50 km becomes
		// 50000.
		float range = ARData.getRadius() * 1000f;

		// The camera's horizontal view angle belongs to the longer side of the picture
		float angleWidth, angleHeight;
		// The camera's horizontal angle follows the view's longer side. A portrait view of
		// 1080x1920 therefore takes the vertical angle for its width.
		if (width >= height) {
			angleWidth = ARData.getHorizontalViewAngle();
			angleHeight = ARData.getVerticalViewAngle();
		} else {
			angleWidth = ARData.getVerticalViewAngle();
			angleHeight = ARData.getHorizontalViewAngle();
		}

		List<ARMarker> visible = new ArrayList<ARMarker>();
		for (ARMarker marker : ARData.getMarkers()) {
			if (marker.update(rotation, width, height, angleWidth, angleHeight, range, mTranslationX, mTranslationY)) {
				visible.add(marker);
			}
		}

		// nearest first
		Collections.sort(visible, new Comparator<ARMarker>() {
			@Override
			public int compare(ARMarker lhs, ARMarker rhs) {
				return Double.compare(lhs.getDistance(), rhs.getDistance());
			}
		});

		if (AugmentedReality.useCollisionDetection) {
			adjustForCollisions(visible);
		}

		// Drawn from the farthest, so nearer markers cover farther ones
		for (int i = visible.size() - 1; i >= 0; i--) {
			visible.get(i).draw(canvas);
		}
	}

	/**
	 * Moves labels up until they overlap no label of a nearer marker.
	 */
	private void adjustForCollisions(List<ARMarker> markers) {
		List<RectF> placed = new ArrayList<RectF>();
		for (ARMarker marker : markers) {
			// Nearer markers come first, so each label only gives way to labels already placed,
			// and the nearest label never moves.
			RectF label = marker.getLabelBounds();
			float shift = 0;
			boolean collides = true;
			// Repeats until a whole pass over the placed labels finds no overlap, since moving
			// past one label can run into another above it.
			while (collides) {
				collides = false;
				for (RectF other : placed) {
					if (RectF.intersects(label, other)) {
						// Moves the label up just far enough for its bottom to meet the other's
						// top: a bottom of 200 against a top of 180 moves it by 20. Labels whose
						// edges merely touch do not count as intersecting.
						float step = label.bottom - other.top;
						shift += step;
						label.offset(0, -step);
						collides = true;
					}
				}
			}
			marker.setLabelShift(shift);
			placed.add(label);
		}
	}
}
