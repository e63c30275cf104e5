/*
 * Reads an asset as text on a background thread and shows it in a WebView as HTML, using the asset
 * folder as base URL so relative links resolve into the assets.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebView;

public class AssetLoaderTask extends AsyncTask<String, Void, String> {

	private WebView mWebView;
	private Activity mActivity;

	public AssetLoaderTask(final Activity activity) {
		mActivity = activity;
	}

	public void load(final String url, final WebView webview) {
		mWebView = webview;

		if (Build.VERSION.SDK_INT >= 11) {
			executeOnExecutor(THREAD_POOL_EXECUTOR, url);
		} else {
			execute(url);
		}
	}

	@Override
	protected String doInBackground(final String... params) {
		return AssetUtils.getContent(mActivity, params[0]);
	}

	@Override
	protected void onPostExecute(final String result) {
		// Nothing is loaded if the read failed or the activity is already closing.
		if (result != null && !mActivity.isFinishing()) {
			mWebView.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "UTF-8", null);
		}
	}

}
