/*
 * Every loading path ends in decodeFile or decodeUri, which read the picture twice: first only its
 * bounds, then the pixels at the sample size that getSampleSize picks from those bounds. The
 * public getters wrap the result in a BitmapDrawable with the application's resources, and
 * getOrientatedPicture also rotates it by the media store's orientation column. The Base64 helpers
 * compress a bitmap into memory and encode it without line breaks; writeBitmapToFile writes PNG
 * bytes to disk. Lookups use MyApplication's application context, so these static helpers need no
 * context argument.
 */
package de.mirorix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import de.mirorix.application.MyApplication;
import de.mirorix.tools.CameraActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for photos picked or taken by the user and for turning bitmaps into Base64 strings (for
 * uploads and for data URLs in the templates) or PNG files.
 */
public class ImageUtils {

	/**
	 * Photos are decoded at a power-of-two fraction of their size so that neither side exceeds
	 * about this many pixels, which keeps camera pictures from filling the memory.
	 */
	private static final int MAX_PICTURE_SIZE = 1024;
	/**
	 * Quality of the uploaded JPEGs, on the 0 to 100 scale of Bitmap.compress.
	 */
	private static final int JPEG_QUALITY = 85;

	/**
	 * Starts the app's own camera screen, which returns the path of the new picture in the
	 * "uri" extra.
	 */
	public static Intent createCameraIntent(Context context) {
		return new Intent(context, CameraActivity.class);
	}

	/**
	 * Lets the user pick a picture from the media store; the result carries its content URI as
	 * data.
	 */
	public static Intent createGalleryChooserIntent() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// A null title lets the system use its default chooser title.
		return Intent.createChooser(pickIntent, null);
	}

	/**
	 * Returns the file path behind a media store URI; a file URI gives its own path.
	 */
	public static String getPicturePathFromGalleryUri(Uri uri) {
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		// A null cursor falls back to the URI's own path below; an empty cursor leaves the path
		// null.
		Cursor cursor = MyApplication.getAppContext().getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		} else {
			path = uri.getPath();
		}
		return path;
	}

	/**
	 * Loads the picture at the path and turns it upright by the orientation the media store keeps
	 * for the URI. Null when the file cannot be decoded.
	 */
	public static BitmapDrawable getOrientatedPicture(Uri imageUri, String picturePath) {
		// Decoded first, so an unreadable file returns before the media store is queried.
		Bitmap bitmap = decodeFile(picturePath);
		if (bitmap == null) {
			return null;
		}

		// Stays 0, which means no rotation, when the query returns null or the URI has no row.
		int orientation = 0;
		String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
		Cursor cursor = MyApplication.getAppContext().getContentResolver().query(imageUri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				orientation = cursor.getInt(0);
			}
			cursor.close();
		}

		if (orientation != 0) {
			Matrix matrix = new Matrix();
			// Turns the bitmap by the stored degrees; for example, 90 makes a 1024 x 768 bitmap
			// 768 x 1024.
			matrix.postRotate(orientation);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// The source is recycled only when createBitmap returned a new bitmap, so the bitmap
			// being returned is never freed.
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			bitmap = rotated;
		}
		return new BitmapDrawable(MyApplication.getAppContext().getResources(), bitmap);
	}

	/**
	 * Loads the picture file at the plain path. Null when it cannot be decoded.
	 */
	public static BitmapDrawable getPicture(String path) {
		Bitmap bitmap = decodeFile(path);
		return bitmap != null ? new BitmapDrawable(MyApplication.getAppContext().getResources(), bitmap) : null;
	}

	/**
	 * Loads the picture behind a file or content URI. Null when it cannot be read or decoded.
	 */
	public static BitmapDrawable getPicture(Uri uri) {
		Bitmap bitmap = decodeUri(uri);
		return bitmap != null ? new BitmapDrawable(MyApplication.getAppContext().getResources(), bitmap) : null;
	}

	/**
	 * Encodes the picture at the path (a plain path or a "file://" URI) as JPEG in Base64 without
	 * line breaks. Null when it cannot be decoded.
	 */
	public static String getBase64EncodedJpegString(String path) {
		// Uri.parse of a plain path has no scheme, and decodeUri reads such a URI as a file path;
		// content URIs work here too.
		Bitmap bitmap = decodeUri(Uri.parse(path));
		if (bitmap == null) {
			return null;
		}
		return encodeBase64(bitmap, Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
	}

	/**
	 * Encodes the bitmap as PNG in Base64 without line breaks, ready for a data URL.
	 */
	public static String getBase64EncodedPngString(Bitmap bitmap) {
		// PNG is lossless, so Bitmap.compress ignores the quality for it.
		return encodeBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
	}

	/**
	 * Writes the bitmap as PNG to the file; false when it could not be written.
	 */
	public static boolean writeBitmapToFile(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Passes on the result of compress, so a failed compression also gives false; the
			// stream is closed in finally in every case.
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String encodeBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole compressed picture is held in memory before it is encoded, and so is the
		// resulting string.
		bitmap.compress(format, quality, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Reads the file through streams of its own (opened twice, once for the size and once for the
	 * picture); null when it is missing or no picture.
	 */
	private static Bitmap decodeFile(String path) {
		// Checked first, so a missing path or a folder returns null without an exception being
		// logged.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are allocated.
			decodeStream(new FileInputStream(path), options);

			// Set from the bounds before the second pass, so the full-size pixels are never
			// decoded.
			options.inSampleSize = getSampleSize(options);
			options.inJustDecodeBounds = false;
			// A new stream is needed, because decodeStream consumed and closed the first one.
			return decodeStream(new FileInputStream(path), options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap decodeStream(InputStream in, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			try {
				// Closed in every case, even when decoding throws.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A URI without scheme, or a file URI, is read as a file path; other URIs through the content
	 * resolver. The stream is opened twice, once for the size and once for the picture.
	 */
	private static Bitmap decodeUri(Uri uri) {
		// Uri.parse of a plain path such as /x/a.jpg has no scheme, so it is read as a file as
		// well.
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			return decodeFile(uri.getPath());
		}
		ContentResolver resolver = MyApplication.getAppContext().getContentResolver();
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			// The bounds pass consumes this stream, so a second one is opened for the pixels.
			in.close();

			options.inSampleSize = getSampleSize(options);
			options.inJustDecodeBounds = false;
			in = resolver.openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closes the second stream, or the first if opening the second failed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Halves the size until the longer side fits MAX_PICTURE_SIZE, e.g. 4000 pixels give 4 (1000
	 * pixels).
	 */
	private static int getSampleSize(BitmapFactory.Options options) {
		// Zero or negative bounds, as for data that could not be decoded, leave the sample size at
		// 1.
		int longerSide = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// Integer division: for a 2048-pixel side, 2048 / 2 = 1024 is not above the limit, so 2 is
		// used; for 2049, 2049 / 2 is also 1024, so the result is again 2.
		while (longerSide / sampleSize > MAX_PICTURE_SIZE) {
			// Doubling keeps the value a power of two, which BitmapFactory honours exactly.
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
