/*
 * Fetches the images queued by a template and writes them into the matching img tags of a WebView
 * by running JavaScript. The constructor groups the TemplateImage entries by URL, load starts one
 * request per distinct URL with this object as the listener, and onLoadingComplete sets the src of
 * every tag that shares that URL. Any call to setBase64Enabled has to happen before loads
 * complete, because the flag is read in each completion callback.
 */
package de.mirorix.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.ImageLoaderManager.TemplateImage;
import de.mirorix.utils.ImageUtils;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads images and executes javascript to inject them into a webview
 */
public class JSTemplateImageLoader implements ImageLoadingListener {

	private WebView mWebView;
	private ImageLoader mImageLoader;
	/**
	 * Maps each image URL to all tags waiting for it, so an image used twice on the page is
	 * fetched only once.
	 */
	private Map<String, List<TemplateImage>> mImages;
	private boolean mUseBase64;

	public JSTemplateImageLoader(Context ctx, WebView webview, List<TemplateImage> images) {
		mWebView = webview;
		mUseBase64 = false;
		mImageLoader = ImageLoaderManager.getImageLoaderInstance(ctx);
		mImages = new HashMap<String, List<TemplateImage>>();
		Log.e(getClass(), "Creating jsloader for " + images.size() + "images");

		for (TemplateImage t : images) {
			Log.e(getClass(), "added " + t.getHtmlTagId() + " to map");
			String uri = t.getUrl();

			// already included in map? --> use existing entry
			if (mImages.containsKey(uri)) {
				mImages.get(uri).add(t);
			} else {
				List<TemplateImage> imgs = new ArrayList<TemplateImage>();
				imgs.add(t);
				mImages.put(uri, imgs);
			}
		}
	}

	/**
	 * Loading is asynchronous, and results arrive through the listener callbacks below.
	 */
	public void load() {
		for (String uri : mImages.keySet()) {
			mImageLoader.loadImage(uri, this);
		}
	}

	public void setBase64Enabled(boolean useBase64) {
		mUseBase64 = useBase64;
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		Log.e(getClass(), "Loading cancelled");
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
		Log.v(getClass(), "LoadingComplete for " + imageUri);

		final List<TemplateImage> loaded = mImages.get(imageUri);
		// By default each tag's src is pointed at the TemplateImage filename, on the WebView's
		// thread. Nothing happens if the view is not currently shown.
		if (!mUseBase64) {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					if (mWebView.isShown()) {
						try {
							Log.e(getClass(), "EXECUTING JS");
							for (final TemplateImage img : loaded) {
								// evaluateJavascript exists from API 19 on. Older versions run the
								// script through a javascript: URL.
								if (Build.VERSION.SDK_INT >= 19) {
									mWebView.evaluateJavascript("document.getElementById('" + img.getHtmlTagId() + "').src='" + img.getFilename() + "';", null);
								} else {
									mWebView.loadUrl("javascript:document.getElementById('" + img.getHtmlTagId() + "').src='" + img.getFilename() + "';");
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(getClass(), "Error executing js");
						}
					}
				}
			});
		} else {
			// PNG encoding of the bitmap runs on a new thread, and the resulting data URI is then
			// injected on the WebView's thread.
			final Bitmap bmp = loadedImage;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String base64String = ImageUtils.getBase64EncodedPngString(bmp);
					mWebView.post(new Runnable() {

						@Override
						public void run() {
							for (final TemplateImage img : loaded) {
								mWebView.loadUrl("javascript:" + "" + "document.getElementById('" + img.getHtmlTagId() + "').src='data:image/png;base64," + base64String + "';");	
							}
						}
					});
				}
			}).start();
		}

	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		Log.v(getClass(), "Loading failed");
	}
}
