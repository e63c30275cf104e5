/*
 * Turns data into HTML through a jtpl template loaded from assets, keeping the result in mContent.
 * The result is built only once by default, since shouldUpdateContent is true only while mContent
 * is null. The HTML is then shown in a WebView.
 */
package de.mirorix.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.webkit.WebView;

import de.mirorix.utils.MirorixWebViewClient;
import de.mirorix.utils.AssetUtils;

import java.io.File;

import net.sourceforge.jtpl.Template;

public abstract class TemplateBase<T> implements MirorixWebViewClient.PageLoadingListener {
	
	protected Context mContext;
	private File mCacheDir;
	protected String mContent;

	protected TemplateBase(Context context) {
		mContext = context;
		prepareCacheDir();
	}

	protected abstract String getTemplateFilename();
	protected abstract void assignData(Template template, T newData);
	
	/**
	 * Subclasses supply the template file and fill it in assignData; out() is called only after
	 * that.
	 */
	public void populateTemplate(T newData) {
		if (shouldUpdateContent(newData)) {
			Template template = createTemplate(newData);
			assignData(template, newData);
			mContent = template.out();
		}
	}

	public void populateWebView(T newData, WebView webView) {
		populateTemplate(newData);
		reloadWebView(webView, false);
	}

	public String getGeneratedContent() {
		return mContent;
	}

	protected boolean shouldUpdateContent(T newData) {
		return mContent == null;
	}
	
	protected Template createTemplate(T newData) {
		return AssetUtils.loadTemplate(getContext(), getTemplateFilename());
	}

	/**
	 * Does nothing until populateTemplate has produced content. The base URL points at the cache
	 * directory, so relative references in the HTML resolve against it.
	 */
	protected void reloadWebView(WebView webView, boolean clearCache) {
		if (webView != null && mContent != null) {
			try {
				if (clearCache) {
					webView.clearCache(false);
				}
				webView.loadDataWithBaseURL("file:///" + mCacheDir + File.separator, mContent, "text/html", "utf-8", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected Context getContext() {
		return mContext;
	}

	protected File getFile(String filename) {
		return new File(mCacheDir, filename);
	}
	
	protected String getString(int resid) {
		return getContext().getString(resid);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		
	}
	
	/**
	 * Uses an AlpRegio folder on external storage when it is mounted, otherwise the app cache.
	 * Runs from the constructor, so the folder exists before reloadWebView uses it.
	 */
	private void prepareCacheDir() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mCacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
		} else {
			mCacheDir = mContext.getCacheDir();
		}

		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}

}
