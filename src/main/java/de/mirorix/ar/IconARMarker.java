/*
 * Marker drawn from a bitmap: drawIcon lazily wraps the bitmap in a PaintableIcon stored in the
 * inherited gpsSymbol, then lets the base class draw it.
 */
package de.mirorix.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class IconARMarker extends ARMarker {

	private Bitmap mBitmap = null;

	public IconARMarker(Context context, String name, double latitude,
			double longitude, double altitude, int color, Bitmap bitmap) {
		super(context, name, latitude, longitude, altitude, color);
		mBitmap = bitmap;
	}

	@Override
	public void drawIcon(Canvas canvas) {
		// A marker built without a bitmap therefore fails on its first draw.
		if (canvas == null || mBitmap == null)
			throw new NullPointerException();

		if (gpsSymbol == null) {
			gpsSymbol = new PaintableIcon(mBitmap, mBitmap.getWidth(),
					mBitmap.getHeight());
		}
		super.drawIcon(canvas);
	}
}
