/*
 * Sets up the shared Universal Image Loader instance on the first call. It uses a single download
 * thread, the application's HTTP client, memory and disk caching by default, and a disk cache
 * without a size limit. The cache lives in a folder on external storage, or in the app cache
 * directory when external storage is not mounted. ImageToLoad and TemplateImage describe single
 * images and build their download URLs; the file name helper derives a cache name from the URL
 * hash.
 */
package de.mirorix.utils;

import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.HttpClientImageDownloader;

import de.mirorix.application.MyApplication;

import java.io.File;
import java.util.Locale;

public class ImageLoaderManager {

	/**
	 * Format arguments in order: the size twice, then the fit marker, then the image id.
	 */
	public static final String OA_IMAGE_BASE_URL = MyApplication.getImageUrl() + "%d/%d/%s/%s/t";


    public static com.nostra13.universalimageloader.core.ImageLoader getImageLoaderInstance(Context context) {
        // Setup runs only on the first call; later calls skip it and return the already configured
        // singleton.
        if (!inited) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                mCacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
            } else {
                mCacheDir = context.getCacheDir();
            }
            if (!mCacheDir.exists()) {
                mCacheDir.mkdirs();
            }

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .imageDownloader(new HttpClientImageDownloader(MyApplication.getAppContext(), MyApplication.getHttpClient()))
                    .threadPoolSize(1)
                    .discCache(new UnlimitedDiscCache(mCacheDir)) // no disk cache limit
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build())
                    .build();

            com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
            inited = true;
        }
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    public static File getImageLoaderCacheDir(Context context) {
        // Runs setup if needed, so mCacheDir has been chosen before it is returned.
        if (!inited) {
            getImageLoaderInstance(context);
        }

        return mCacheDir;
    }

	public static class ImageToLoad 	{
		public enum ImageType {
			OA_IMAGE,
			CATEGORY_ICON
		}
		private String mId;
		private String mFit;
		private int mSize;

		private ImageType mType;

		public ImageToLoad(String id, int size) {
			this(id, size, false);
		}

		public ImageToLoad(String id, int size, boolean fit) {
			mId = id;
			mSize = size;
			// Without fit, that URL segment stays empty; for example size 200 and id "abc" end in
			// "/200/200//abc/t".
			mFit = fit ? "fit" : "";
			mType = ImageType.OA_IMAGE;
		}

		/**
		 * Icon images leave size and fit unset; only the id goes into the URL.
		 */
		public ImageToLoad(String iconName) {
			mId = iconName;
			mType = ImageType.CATEGORY_ICON;
		}

		public String getUrl() {
			String url = null;
			// A null id gives a null URL.
			if (mId != null) {
				switch (mType) {
					case OA_IMAGE:
						url = String.format(Locale.getDefault(), OA_IMAGE_BASE_URL, mSize, mSize, mFit, mId);
						break;
					case CATEGORY_ICON:
						url = String.format(Locale.getDefault(), "http://res.static.example/icons/vendor/%1$s/%1$s.geocontent.png", mId);
						break;
				}
			}
			return url;
		}

		public String getId() {
			return mId;
		}

		public String getFilename() {
			// Equal URLs map to the same name; with a null id, getUrl returns null and this call
			// throws a NullPointerException.
			return String.valueOf(getUrl().hashCode());
		}
	}

	/**
	 * Adds the id of the HTML element the loaded image belongs to; URL building is inherited
	 * unchanged.
	 */
	public static class TemplateImage extends ImageToLoad {
		private String mHtmlTagId;

		public TemplateImage(String id, int size, String htmlTagId) {
			this(id, size, false, htmlTagId);
		}

		public TemplateImage(String id, int size, boolean fit, String htmlTagId) {
			super(id, size, fit);
			mHtmlTagId = htmlTagId;
		}

		public TemplateImage(String iconName, String htmlTagId) {
			super(iconName);
			mHtmlTagId = htmlTagId;
		}

		public String getHtmlTagId() {
			return mHtmlTagId;
		}
	}

    private static File mCacheDir;
    private static boolean inited = false;
}
