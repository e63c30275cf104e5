/*
 * Builds Google Maps marker images by drawing a filled circle in the color from
 * R.color.customer_color onto a blank bitmap, adding a category icon or text, and drawing a pin or
 * cluster image from the resources on top. Category marker and cluster marker descriptors share
 * one static cache keyed by the icon name or the count text, and the decoded base images are kept
 * in static fields. Category icons are looked up in the image loader cache directory, then the
 * assets, then the web. clearCachedBitmaps recycles the base images and empties the cache, and the
 * next call rebuilds them.
 */
package de.mirorix.tileproviders;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.ImageLoaderManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class MarkerIconFactory {

	/**
	 * Routing text is drawn at (TEXT_SIZE - 14, TEXT_SIZE + 12), which is (28, 54), so changing
	 * TEXT_SIZE also moves the text.
	 */
	private static final int TEXT_SIZE = 42;
	private static final float CIRCLE_CENTER_X = 42f;
	private static final float CIRCLE_CENTER_Y = 42f;
	private static final float CIRCLE_RADIUS = 30f;
	private static final float CATEGORY_ICON_SCALE_RATIO = 0.5f;
	private static final String ICON_NAME = "icon-hires-%s";
	public static final String CATEGORY_ICON_BASE_URL = "http://static.example/icons/vendor/%1$s/%1$s.geocontent.png";

	/**
	 * Decoded once and reused; every reader checks for null or recycled first, because
	 * clearCachedBitmaps can recycle it at any time.
	 */
	private static Bitmap categoryMarkerBaseCached;
	private static Bitmap clusterMarkerBaseCached;
	/**
	 * One map holds both category descriptors and cluster descriptors, keyed by icon name and by
	 * count text.
	 */
	private static HashMap<String, BitmapDescriptor> cachedBitmapDescriptors = new HashMap<String, BitmapDescriptor>();

	/**
	 * Returns a cached descriptor when one exists; otherwise draws the circle, then the scaled
	 * category icon, then the pin, scales the result for density and caches it under iconName.
	 */
	public static BitmapDescriptor newCategoryMarkerIcon(String iconName) {
		BitmapDescriptor bDescriptor;
		if (cachedBitmapDescriptors.containsKey(iconName)) {
			bDescriptor = cachedBitmapDescriptors.get(iconName);
		} else {
			Bitmap catBmp = null;
			// A null name or "default" skips the icon, so only the circle and the pin are drawn; a
			// null name still works as a HashMap key.
			if (iconName != null && !iconName.equals("default")) {
				catBmp = getCategoryIcon(iconName);
			}

			if (categoryMarkerBaseCached == null || categoryMarkerBaseCached.isRecycled()) {
				categoryMarkerBaseCached = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.img_icon_pin);
			}

			Bitmap resultBmp = Bitmap.createBitmap(categoryMarkerBaseCached.getWidth(), categoryMarkerBaseCached.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setColor(MyApplication.getAppContext().getResources().getColor(R.color.customer_color));

			Canvas canvas = new Canvas(resultBmp);
			canvas.drawCircle(CIRCLE_CENTER_X, CIRCLE_CENTER_Y, CIRCLE_RADIUS, paint);

			if (catBmp != null) {
				Matrix catScaleMatrix = new Matrix();
				// Moves the icon to the top, centred horizontally using integer division: for a
				// pin 84 wide and an icon 64 wide, x = 42 - 32 = 10.
				catScaleMatrix.postTranslate(categoryMarkerBaseCached.getWidth() / 2 - (catBmp.getWidth()) / 2, 0);
				// Then halves the icon around a pivot at half the pin's width and 1/2.5 of its
				// height, so the icon shrinks towards that point inside the pin head.
				catScaleMatrix.postScale(CATEGORY_ICON_SCALE_RATIO, CATEGORY_ICON_SCALE_RATIO, categoryMarkerBaseCached.getWidth() / 2, categoryMarkerBaseCached.getHeight()
						/ (float) 2.5);
				canvas.drawBitmap(catBmp, catScaleMatrix, paint);
			}
			// The pin is drawn last, so it covers the circle and the icon wherever it is opaque.
			canvas.drawBitmap(categoryMarkerBaseCached, 0, 0, paint);

			// shrink the marker on low and medium density screens
			int screenDensity = MyApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
			// For example, an 80x100 result becomes 40x50 at low density and 60x75 at medium
			// density; the unscaled bitmap is recycled once its copy exists.
			if (screenDensity == DisplayMetrics.DENSITY_LOW) {
				int scaledWidth = (int) (resultBmp.getWidth() * 0.5f);
				int scaledHeight = (int) (resultBmp.getHeight() * 0.5f);
				Bitmap scaledBMP = Bitmap.createScaledBitmap(resultBmp, scaledWidth, scaledHeight, true);
				resultBmp.recycle();
				bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledBMP);
			} else if (screenDensity == DisplayMetrics.DENSITY_MEDIUM) {
				int scaledWidth = (int) (resultBmp.getWidth() * 0.75f);
				int scaledHeight = (int) (resultBmp.getHeight() * 0.75f);
				Bitmap scaledBMP = Bitmap.createScaledBitmap(resultBmp, scaledWidth, scaledHeight, true);
				resultBmp.recycle();
				bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledBMP);
			} else {
				bDescriptor = BitmapDescriptorFactory.fromBitmap(resultBmp);
			}
			// Density is read only when the descriptor is built, so later lookups return whatever
			// size was cached first.
			cachedBitmapDescriptors.put(iconName, bDescriptor);
		}

		return bDescriptor;
	}

	/**
	 * Reads only the cluster image's size (inJustDecodeBounds decodes no pixels) and applies the
	 * same 0.5 and 0.75 density factors as newClusterMarkerIcon, so the value matches the drawn
	 * cluster icon's width.
	 */
	public static int getClusterMarkerWidth() {
		int bitmapWidth;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.img_cluster_marker, options);

		int screenDensity = MyApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
		if (screenDensity == DisplayMetrics.DENSITY_LOW) {
			bitmapWidth = (int) (options.outWidth * 0.5f);
		} else if (screenDensity == DisplayMetrics.DENSITY_MEDIUM) {
			bitmapWidth = (int) (options.outWidth * 0.75f);
		} else {
			bitmapWidth = options.outWidth;
		}

		return bitmapWidth;
	}

	/**
	 * Same circle and pin as the category marker, with text in place of an icon; it returns a raw
	 * Bitmap and is not cached.
	 */
	public static Bitmap newRoutingMarkerIcon(String text) {
		if (categoryMarkerBaseCached == null || categoryMarkerBaseCached.isRecycled()) {
			categoryMarkerBaseCached = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.img_icon_pin);
		}

		Bitmap resultBmp = Bitmap.createBitmap(categoryMarkerBaseCached.getWidth(), categoryMarkerBaseCached.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBmp);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColor(MyApplication.getAppContext().getResources().getColor(R.color.customer_color));
		canvas.drawCircle(CIRCLE_CENTER_X, CIRCLE_CENTER_Y, CIRCLE_RADIUS, paint);

		paint.setStyle(Style.FILL);
		paint.setTextSize(TEXT_SIZE);
		paint.setColor(Color.WHITE);
		// Text starts at x = 28 with its baseline at y = 54, near the circle centred at (42, 42)
		// with radius 30.
		canvas.drawText(text, TEXT_SIZE - 14, TEXT_SIZE + 12, paint);

		canvas.drawBitmap(categoryMarkerBaseCached, 0, 0, paint);

		Bitmap bitmap;
		int screenDensity = MyApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
		if (screenDensity == DisplayMetrics.DENSITY_LOW) {
			int scaledWidth = (int) (resultBmp.getWidth() * 0.5f);
			int scaledHeight = (int) (resultBmp.getHeight() * 0.5f);
			bitmap = Bitmap.createScaledBitmap(resultBmp, scaledWidth, scaledHeight, true);
			resultBmp.recycle();
		} else if (screenDensity == DisplayMetrics.DENSITY_MEDIUM) {
			int scaledWidth = (int) (resultBmp.getWidth() * 0.75f);
			int scaledHeight = (int) (resultBmp.getHeight() * 0.75f);
			bitmap = Bitmap.createScaledBitmap(resultBmp, scaledWidth, scaledHeight, true);
			resultBmp.recycle();
		} else {
			bitmap = resultBmp;
		}
		return bitmap;
	}

	/**
	 * Draws the count centred on a circle of radius 30 at the centre of the cluster image, lays
	 * the cluster image on top, scales for density and caches the descriptor under the count text.
	 */
	public static BitmapDescriptor newClusterMarkerIcon(String count) {
		BitmapDescriptor bDescriptor;
		if (cachedBitmapDescriptors.containsKey(count)) {
			bDescriptor = cachedBitmapDescriptors.get(count);
		} else {
			if (clusterMarkerBaseCached == null || clusterMarkerBaseCached.isRecycled()) {
				clusterMarkerBaseCached = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.img_cluster_marker);
			}

			Bitmap resultBmp = Bitmap.createBitmap(clusterMarkerBaseCached.getWidth(), clusterMarkerBaseCached.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setColor(MyApplication.getAppContext().getResources().getColor(R.color.customer_color));

			Canvas canvas = new Canvas(resultBmp);
			canvas.drawCircle(clusterMarkerBaseCached.getWidth() / 2, clusterMarkerBaseCached.getHeight() / 2, 30, paint);

			paint.setTextAlign(Align.CENTER);
			paint.setStyle(Style.FILL);

			// Longer counts use smaller text: "12345" gets 17, "1234" gets 19 and "999" gets 20.
			if (count.length() > 4) {
				paint.setTextSize(17);
			} else if (count.length() > 3) {
				paint.setTextSize(19);
			} else {
				paint.setTextSize(20);
			}

			paint.setColor(Color.WHITE);
			Rect bounds = new Rect();
			paint.getTextBounds(count, 0, count.length(), bounds);
			// With Align.CENTER the x value centres the text horizontally; the baseline is lowered
			// by half the measured text height, so on an image 60 high with text 14 high it sits
			// at y = 37.
			canvas.drawText(count, clusterMarkerBaseCached.getWidth() / 2, clusterMarkerBaseCached.getHeight() / 2 + (bounds.bottom - bounds.top) / 2, paint);

			canvas.drawBitmap(clusterMarkerBaseCached, 0, 0, paint);

			int screenDensity = MyApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
			if (screenDensity == DisplayMetrics.DENSITY_LOW) {
				int scaledWidth = (int) (resultBmp.getWidth() * 0.5f);
				int scaledHeight = (int) (resultBmp.getHeight() * 0.5f);
				Bitmap scaledBMP = Bitmap.createScaledBitmap(resultBmp, scaledWidth, scaledHeight, true);
				resultBmp.recycle();
				bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledBMP);
			} else if (screenDensity == DisplayMetrics.DENSITY_MEDIUM) {
				int scaledWidth = (int) (resultBmp.getWidth() * 0.75f);
				int scaledHeight = (int) (resultBmp.getHeight() * 0.75f);
				Bitmap scaledBMP = Bitmap.createScaledBitmap(resultBmp, scaledWidth, scaledHeight, true);
				resultBmp.recycle();
				bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledBMP);
			} else {
				bDescriptor = BitmapDescriptorFactory.fromBitmap(resultBmp);
			}
			cachedBitmapDescriptors.put(count, bDescriptor);
		}

		return bDescriptor;
	}

	private static Bitmap getBitmapFromAssets(String assetName) throws IOException {
		AssetManager assetManager = MyApplication.getAppContext().getAssets();
		InputStream inputStream = assetManager.open(assetName);

		Bitmap result = BitmapFactory.decodeStream(inputStream);
		return result;
	}

	/**
	 * Throws IOException when there is no cache directory or no such file, which sends
	 * getCategoryIcon on to its next source.
	 */
	private static Bitmap getBitmapFromCacheDir(String filename) throws IOException {
		File cacheDir = ImageLoaderManager.getImageLoaderCacheDir(MyApplication.getAppContext());
		if (cacheDir == null) {
			throw new IOException("ImageLoader cacheDir is null");
		}

		File in = new File(cacheDir, filename);

		FileInputStream fis = null;
		fis = new FileInputStream(in);

		Bitmap result = BitmapFactory.decodeStream(fis);
		return result;
	}

	/**
	 * Looks the icon up in the cache directory first, then in the assets and
	 * finally loads it from the web; found icons are written to the cache.
	 */
	public static Bitmap getCategoryIcon(String iconName) {
		String requestUri = String.format(CATEGORY_ICON_BASE_URL, iconName);
		// The cache file name is the URL's hashCode as a decimal string, so one icon name always
		// maps to the same file.
		String filename = String.valueOf(requestUri.hashCode());

		Bitmap catBmp;
		try {
			catBmp = getBitmapFromCacheDir(filename);
		} catch (IOException e1) {
			e1.printStackTrace();

			try {
				catBmp = getBitmapFromAssets(String.format("ApiCache/" + ICON_NAME, iconName));
				cacheCategoryIcon(catBmp, filename);
			} catch (IOException e2) {
				e2.printStackTrace();
				// Reached only when both the cache and the assets fail; the web result may be
				// null, and cacheCategoryIcon then writes nothing.
				catBmp = getBitmapFromWeb(requestUri);
				cacheCategoryIcon(catBmp, filename);
			}
		}
		return catBmp;
	}

	/**
	 * Any failure is printed and yields null instead of an exception.
	 */
	public static Bitmap getBitmapFromWeb(String requestUrl) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(requestUrl);
			InputStream istream = (InputStream) url.getContent();
			bitmap = BitmapFactory.decodeStream(istream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * A null bitmap is skipped; I/O errors are printed, so caching never breaks icon loading.
	 */
	private static void cacheCategoryIcon(Bitmap bitmap, String filename) {
		if (bitmap != null) {
			try {
				File cacheDir = ImageLoaderManager.getImageLoaderCacheDir(MyApplication.getAppContext());

				File out = new File(cacheDir, filename);

				FileOutputStream fos = null;
				fos = new FileOutputStream(out);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				byte[] bytes = baos.toByteArray();
				fos.write(bytes);
				fos.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Recycles the shared base images and drops every cached descriptor; the next marker call
	 * decodes and draws them again.
	 */
	public static void clearCachedBitmaps() {
		if (clusterMarkerBaseCached != null) {
			clusterMarkerBaseCached.recycle();
			clusterMarkerBaseCached = null;
		}
		if (categoryMarkerBaseCached != null) {
			categoryMarkerBaseCached.recycle();
			categoryMarkerBaseCached = null;
		}
		cachedBitmapDescriptors.clear();
	}
}
