/*
 * Builds its layout in code: a full-screen WebView with an indeterminate spinner centred on top,
 * shown while a page loads. The inner client watches navigation. Whichever comes first, the
 * callback redirect or a load error, closes the dialog through finish() and notifies the listener,
 * and mDone keeps any later event from reaching the listener again.
 */
package de.mirorix.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shows Twitter's authorisation page in a web view. When the page redirects to
 * {@link TwitterConnector#CALLBACK_URL}, the whole callback URL, which carries the oauth
 * verifier, goes to the listener's onComplete and the dialog closes; if the page cannot be
 * loaded, the listener's onError gets the error description.
 */
public class TwitterDialog extends Dialog
{
	private String								mUrl;
	private TwitterConnector.TwDialogListener	mListener;
	private ProgressBar							mSpinner;
	/**
	 * Set by the first outcome and never cleared, so a dialog reports at most once.
	 */
	private boolean								mDone	= false;

	public TwitterDialog(Context context, String url, TwitterConnector.TwDialogListener listener)
	{
		super(context);

		mUrl = url;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout content = new FrameLayout(getContext());

		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new TwitterWebViewClient());
		content.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mSpinner = new ProgressBar(getContext());
		mSpinner.setIndeterminate(true);
		content.addView(mSpinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		setContentView(content);
		// Stretches the dialog window to the full screen instead of wrapping its content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		webView.loadUrl(mUrl);
	}

	private class TwitterWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Prefix match, so the query parameters after the callback address still count.
			if (url.startsWith(TwitterConnector.CALLBACK_URL))
			{
				if (finish())
				{
					mListener.onComplete(url);
				}
				// Returning true keeps the web view from loading the callback address, whether or
				// not this was the first outcome.
				return true;
			}
			// Every other address loads normally in the web view.
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			// An error that arrives after the callback was handled is not passed on, because
			// finish() then returns false.
			if (finish())
			{
				mListener.onError(description);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// Shown again for each page of the flow, including redirects, and hidden when that
			// page finishes.
			mSpinner.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			mSpinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the dialog.
	 * 
	 * @return false if it was closed before, so the page's outcome reaches the listener only once
	 */
	private boolean finish()
	{
		if (mDone)
		{
			return false;
		}
		mDone = true;
		dismiss();
		return true;
	}
}
