/*
 * Keeps one shared image loader, set up to cache images in memory but not on disc, and displays
 * asset images in image views.
 */
package de.mirorix.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AssetImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {

	private static volatile AssetImageLoader instance;

	public static AssetImageLoader getInstance(final Context context) {
		if (instance == null) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(false).build()).build();
			// Double-checked locking: the volatile field and the second null check ensure only one
			// instance is created and initialised even if threads race past the first check.
			synchronized (com.nostra13.universalimageloader.core.ImageLoader.class) {
				if (instance == null) {
					instance = new AssetImageLoader();
					instance.init(config);
				}
			}
		}
		return instance;
	}

	public void setImage(final ImageView imageview, final String imageUrl) {
		displayImage("assets://".concat(imageUrl), imageview);
	}

}
