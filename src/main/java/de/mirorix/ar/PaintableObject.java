/*
 * Base of drawable items that paint relative to the canvas origin and report their size for
 * layout. Each instance has its own anti-aliased Paint, which the setters change and the paint
 * helpers draw with.
 */
package de.mirorix.ar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Something drawn on the augmented reality view around the canvas origin, with the paint helpers
 * its subclasses draw with.
 */
public abstract class PaintableObject {

	/**
	 * Every helper shares this paint, so a setter call affects everything this object paints
	 * afterwards.
	 */
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public abstract void paint(Canvas canvas);

	public abstract float getWidth();

	public abstract float getHeight();

	public void setColor(int color) {
		mPaint.setColor(color);
	}

	/** Filled shapes when true, outlines otherwise. */
	public void setFill(boolean fill) {
		mPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
	}

	/** Text size in pixels. */
	public void setFontSize(float size) {
		mPaint.setTextSize(size);
	}

	public float getTextWidth(String text) {
		return mPaint.measureText(text);
	}

	/** Height of the text above the baseline. */
	public float getTextAsc() {
		// ascent is negative above the baseline, so it is negated to give a positive height.
		return -mPaint.ascent();
	}

	/** Depth of the text below the baseline. */
	public float getTextDesc() {
		return mPaint.descent();
	}

	public void paintRect(Canvas canvas, float x, float y, float width, float height) {
		// The method takes a width and height, not a right and bottom edge.
		canvas.drawRect(x, y, x + width, y + height, mPaint);
	}

	/** Draws the text with its baseline starting at x, y. */
	public void paintText(Canvas canvas, float x, float y, String text) {
		canvas.drawText(text, x, y, mPaint);
	}

	public void paintBitmap(Canvas canvas, Bitmap bitmap, float left, float top) {
		canvas.drawBitmap(bitmap, left, top, mPaint);
	}
}
