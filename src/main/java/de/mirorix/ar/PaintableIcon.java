/*
 * Paints a bitmap, scaled once in the constructor, centred on the canvas origin. ARMarker moves
 * the canvas to the marker's position before painting it.
 */
package de.mirorix.ar;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A bitmap drawn centred on the canvas origin.
 */
public class PaintableIcon extends PaintableObject {

	private final Bitmap mBitmap;

	/**
	 * Scales the bitmap once to the given size in pixels; the same size returns it unchanged.
	 */
	public PaintableIcon(Bitmap bitmap, int width, int height) {
		mBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	@Override
	public void paint(Canvas canvas) {
		// Negative half-sizes centre the bitmap: a 40x40 bitmap is drawn from (-20, -20).
		paintBitmap(canvas, mBitmap, -mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
	}

	@Override
	public float getWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public float getHeight() {
		return mBitmap.getHeight();
	}
}
