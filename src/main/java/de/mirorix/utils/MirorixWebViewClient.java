/*
 * Drives a WebView's navigation and loading UI. Every link is handed to
 * WebViewActivity.handleUrlLoading, and page starts and finishes switch either a large progress
 * bar in fullscreen or the action bar spinner. A finish also sets the action bar title and dims
 * back and forward buttons that cannot be used. The URL recorded in onPageStarted is compared in
 * onPageFinished to detect redirects when pages open in a new activity instance. Registered
 * listeners hear of each start and of each finish that does not close the activity.
 */
package de.mirorix.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.activities.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class MirorixWebViewClient extends WebViewClient {

	/**
	 * Interface for an element which has to be informed when a page is loaded.
	 */
	public interface PageLoadingListener {
		public void onPageFinished(WebView view, String url);

		public void onPageStarted(WebView view, String url, Bitmap favicon);
	}

	public static final String WEBVIEW_FULLSCREEN_IMAGE_URI = "webimage://http://img.imagehost.example/img/1024/1024//%s/t";

	private List<PageLoadingListener> mPageLoadingListeners;

	private SherlockFragmentActivity activity;
	private ProgressBar progressLarge;
	private ImageButton buttonBack;
	private ImageButton buttonForward;

	private String mCurrentUrl;

	private boolean mUseButtonNavigation;
	private boolean mFullscreen;
	private boolean mOnlyLoadExternEnabled;
	private boolean mLoadInNewActivityInstance;

	private WebViewExtractor mWebViewExtractor;

	public MirorixWebViewClient(final SherlockFragmentActivity activity, final ProgressBar progressLarge, final ImageButton buttonBack,
			final ImageButton buttonForward) {

		this.activity = activity;
		this.progressLarge = progressLarge;
		this.buttonBack = buttonBack;
		this.buttonForward = buttonForward;

		// Button styling is done only when both buttons exist, so either may be null.
		mUseButtonNavigation = buttonForward != null && buttonBack != null;
		mFullscreen = false;
		mOnlyLoadExternEnabled = false;
		mLoadInNewActivityInstance = false;
		mCurrentUrl = null;

		mPageLoadingListeners = new ArrayList<PageLoadingListener>();
	}

	public MirorixWebViewClient(final SherlockFragmentActivity activity) {
		this(activity, null, null, null);
	}

	/**
	 * Duplicates are ignored, so a listener is notified once per event.
	 */
	public void addPageLoadingListener(final PageLoadingListener listener) {
		if (!mPageLoadingListeners.contains(listener)) {
			mPageLoadingListeners.add(listener);
		}
	}

	public void removePageLoadingListener(final PageLoadingListener listener) {
		mPageLoadingListeners.remove(listener);
	}

	/**
	 * The two loading modes exclude each other; enabling either one clears the other.
	 */
	public void setOnlyLoadExternEnabled(final boolean enable) {
		mOnlyLoadExternEnabled = enable;
		mLoadInNewActivityInstance = false;
	}

	public void setLoadInNewActivityInstanceEnabled(final boolean enable) {
		mLoadInNewActivityInstance = enable;
		mOnlyLoadExternEnabled = false;
	}

	public void setFullscreenEnabled(final boolean fullscreenEnable) {
		this.mFullscreen = fullscreenEnable;
	}

	public void setWebViewExctractor(final WebViewExtractor extractor) {
		mWebViewExtractor = extractor;
	}

	public WebViewExtractor getExtractor() {
		return mWebViewExtractor;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView
	 * , java.lang.String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		WebView webview = view;

		// mCurrentUrl is set in onPageStarted and cleared at the end of a normal finish, so this
		// is true only for a URL requested while a page is still loading, such as a redirect.
		boolean newActivityForUrl = mLoadInNewActivityInstance && mCurrentUrl != null;

		WebViewActivity.handleUrlLoading(activity, webview, this, url, mOnlyLoadExternEnabled, mLoadInNewActivityInstance, newActivityForUrl);

		// Returning true keeps the WebView from loading the URL itself; handleUrlLoading decides
		// what happens.
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onPageFinished(final WebView webview, final String url) {
		Log.e(getClass(), "page finished: " + mCurrentUrl + " " + url + " " + webview.getTitle());
		// a redirect (or a page without title) finishes the activity when loading in a new instance
		if (mLoadInNewActivityInstance && (mCurrentUrl != null && !mCurrentUrl.equals(url) || webview.getTitle() == null)) {
			Log.e(getClass(), "LoadInNewActivityInstance is true and " + mCurrentUrl + " redirected to " + url + ". Activity finished.");
			activity.finish();
			return;
		}
		mCurrentUrl = null;

		// Titles that are empty, about:blank, a data: URI or end in .html are skipped, so the
		// action bar keeps its title instead of showing an address or file name.
		if (activity != null && webview.getTitle() != null && webview.getTitle().length() > 0 && !webview.getTitle().equals("about:blank")
				&& !webview.getTitle().startsWith("data:") && !webview.getTitle().endsWith(".html")) {
			activity.getSupportActionBar().setTitle(webview.getTitle());
		}

		if (activity != null) {
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
		// Only the fullscreen bar is hidden here; the action bar spinner is turned off in either
		// mode.
		if (mFullscreen) {
			if (progressLarge != null && progressLarge.isShown()) {
				progressLarge.setVisibility(View.GONE);
			}
		}

		if (mUseButtonNavigation) {
			if (webview.canGoForward()) {
				// Alpha 255 is fully opaque and 102 is 40 percent, so a button shows dimmed when
				// that direction has no history.
				buttonForward.getBackground().setAlpha(255);
			} else {
				buttonForward.getBackground().setAlpha(102);
			}
			buttonForward.invalidate();

			if (webview.canGoBack()) {
				buttonBack.getBackground().setAlpha(255);
			} else {
				buttonBack.getBackground().setAlpha(102);
			}
			buttonBack.invalidate();
		}

		// inform all listeners about the page is loaded
		for (PageLoadingListener listener : mPageLoadingListeners) {
			if (listener != null) {
				listener.onPageFinished(webview, url);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public void onPageStarted(final WebView webview, final String url, final Bitmap favicon) {
		Log.e(getClass(), "page started: " + url);

		// Recorded for the redirect check in onPageFinished and for shouldOverrideUrlLoading.
		mCurrentUrl = url;

		if (mFullscreen) {
			if (progressLarge != null) {
				progressLarge.setVisibility(View.VISIBLE);
			}
		} else {
			if (activity != null) {
				activity.setSupportProgressBarIndeterminateVisibility(true);
			}
		}

		// inform all listeners that the page started loading
		for (PageLoadingListener listener : mPageLoadingListeners) {
			if (listener != null) {
				listener.onPageStarted(webview, url, favicon);
			}
		}
	}

}
