/*
 * Finds and reads files in the app's assets: templates, images, localized media and text.
 * Localized lookups search the folder for the default locale's language first, then the German
 * folder, and for text files also the unlocalized folders. Missing files and IO errors are logged
 * or swallowed and reported as a null result, so callers must check for null.
 */
package de.mirorix.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import net.sourceforge.jtpl.Template;

public class AssetUtils {

	public static Template loadTemplate(final Context context, final String filename) {
		Template result = null;
		try {
			result = new Template(new InputStreamReader(context.getAssets().open(filename)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Looks in ApiCache, then AdditionalImages, then AdditionalImages for a high-resolution
	 * variant, and returns the asset-relative path of the first hit or null.
	 */
	public static String getImageUrl(final Context context, final String filename) {
		String result = null;
		if (pathContainsFile(context, "ApiCache", filename)) {
			result = "ApiCache/" + filename;
		} else if (pathContainsFile(context, "AdditionalImages", filename)) {
			result = "AdditionalImages/" + filename;
		} else {
			String filename2x = filename.substring(0, filename.length() - 4).concat("@2x").concat(filename.substring(filename.length() - 4, filename.length()));

			if (pathContainsFile(context, "AdditionalImages", filename2x)) {
				result = "AdditionalImages/" + filename2x;
			}
		}
		return result;
	}

	/**
	 * Returns null if the asset cannot be opened; a stream that does not decode passes a null
	 * bitmap into the drawable.
	 */
	public static Drawable createDrawable(final Context context, final String url) {
		Drawable result = null;
		try {
			InputStream ims = context.getAssets().open(url);
			Bitmap bitmap = BitmapFactory.decodeStream(ims);

			result = new BitmapDrawable(context.getResources(), bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns AdditionalMedia/<lang>.lproj/filename for the default language, e.g. fr gives
	 * AdditionalMedia/fr.lproj/filename. It falls back to the de folder unless the default locale
	 * equals Locale.GERMAN, and returns null if no searched folder holds the file.
	 */
	public static String getUrl(final Context context, final String filename) {
		String result = null;
		String path = "AdditionalMedia/%s.lproj";
		String language = Locale.getDefault().getLanguage();

		path = String.format(path, language);
		if (pathContainsFile(context, path, filename)) {
			result = getUrl(path, filename);
		} else if (!Locale.getDefault().equals(Locale.GERMAN)) {
			language = Locale.GERMAN.getLanguage();
			path = String.format("AdditionalMedia/%s.lproj", language);

			if (pathContainsFile(context, path, filename)) {
				result = getUrl(path, filename);
			}
		}

		return result;
	}

	/**
	 * Reads the whole asset into memory and decodes it with the platform default charset; returns
	 * null on any IO error.
	 */
	public static String getContent(final Context context, final String url) {
		String result = null;
		AssetManager assets = context.getAssets();
		try {
			InputStream instream = assets.open(url);
			if (instream != null) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				copyStream(instream, bo);
				result = new String(bo.toByteArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Searches four places in order and reads the first match: AdditionalMedia/<default
	 * language>.lproj/languagePath, the same under de.lproj, AdditionalMedia/languagePath, and
	 * finally languagePath itself at the asset root. An empty languagePath searches each folder
	 * directly, with no slash added.
	 */
	public static String getContent(final Context context, final String languagePath, final String filename) {
		String result = null;
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = null;

		try {
			String language = Locale.getDefault().getLanguage();

			String path = String.format("AdditionalMedia/%s.lproj", language);
			if (languagePath.length() > 0) {
				path = path.concat("/").concat(languagePath);
			}
			// A name is opened only if the listing contains it, so a missing file just leaves the
			// stream null instead of throwing; a listing holds each name once, so at most one
			// stream is opened per step.
			String[] files = assetManager.list(path);
			for (int i = 0; i < files.length; i++) {
				if (files[i].equals(filename)) {
					String apo = "";
					if (languagePath.length() > 0) {
						apo = languagePath.concat("/");
					}
					String toPath = String.format("AdditionalMedia/%s.lproj/", language).concat(apo).concat(filename);
					inputStream = assetManager.open(toPath);
				}
			}

			// Each later step runs only while no stream was found; German is skipped here when the
			// default locale equals Locale.GERMAN, since that folder was just searched.
			if (inputStream == null && !Locale.getDefault().equals(Locale.GERMAN)) {
				language = Locale.GERMAN.getLanguage();
				path = String.format("AdditionalMedia/%s.lproj", language);
				if (languagePath.length() > 0) {
					path = path.concat("/").concat(languagePath);
				}
				files = assetManager.list(path);
				for (int i = 0; i < files.length; i++) {
					if (files[i].equals(filename)) {
						String apo = "";
						if (languagePath.length() > 0) {
							apo = languagePath.concat("/");
						}
						String toPath = String.format("AdditionalMedia/%s.lproj/", language).concat(apo).concat(filename);
						inputStream = assetManager.open(toPath);
					}
				}
			}

			if (inputStream == null) {
				path = "AdditionalMedia";
				if (languagePath.length() > 0) {
					path = path.concat("/").concat(languagePath);
				}
				files = assetManager.list(path);
				for (int i = 0; i < files.length; i++) {
					if (files[i].equals(filename)) {
						String apo = "";
						if (languagePath.length() > 0) {
							apo = languagePath.concat("/");
						}
						String toPath = "AdditionalMedia/".concat(apo).concat(filename);
						inputStream = assetManager.open(toPath);
					}
				}
			}

			if (inputStream == null) {
				files = assetManager.list(languagePath);
				for (int i = 0; i < files.length; i++) {
					if (files[i].equals(filename)) {
						String apo = "";
						if (languagePath.length() > 0) {
							apo = languagePath.concat("/");
						}
						String toPath = apo.concat(filename);
						inputStream = assetManager.open(toPath);
					}
				}
			}

			if (inputStream != null) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				copyStream(inputStream, bo);
				result = new String(bo.toByteArray());
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static void copyStream(final InputStream in, final OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
	}

	private static boolean pathContainsFile(final Context context, final String path, final String filename) {
		boolean result = false;
		try {
			result = Arrays.asList(context.getResources().getAssets().list(path)).contains(filename);
		} catch (IOException e) {
			// do nothing
		}
		return result;
	}

	private static String getUrl(final String path, final String filename) {
		return path + "/" + filename;
	}

}
