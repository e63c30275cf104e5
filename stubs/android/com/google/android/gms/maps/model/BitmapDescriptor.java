// Stand-in for the map library's BitmapDescriptor (a marker image), written from the app's use of it.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Marker image, kept as what it was made from: a drawable resource id or a bitmap.
 */
public final class BitmapDescriptor {
	/** Drawable resource id, 0 when made from a bitmap. */
	final int mResourceId;
	/** Bitmap, null when made from a resource. */
	final Bitmap mBitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		mResourceId = resourceId;
		mBitmap = bitmap;
	}

	/** The stand-in's map view: the image to draw, null if the resource is no bitmap. */
	public Bitmap bitmap(Resources resources) {
		return mBitmap != null ? mBitmap : BitmapFactory.decodeResource(resources, mResourceId);
	}
}
