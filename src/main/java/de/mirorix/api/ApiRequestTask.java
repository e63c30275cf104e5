/*
 * Runs ApiRequests on a background thread via AsyncTask, optionally showing a progress dialog
 * meanwhile, and hands the result to a response listener on the UI thread. Subclasses supply
 * doInBackground; onPreExecute shows progress, onPostExecute hides it, stores the result and calls
 * applyResult. attach and detach swap the ApiAccess and message listener the task talks to, and
 * notifyListener does nothing while no listener is attached.
 */
package de.mirorix.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;

import de.mirorix.utils.ProgressTimer;

import java.util.TimerTask;

public abstract class ApiRequestTask<TResult> extends AsyncTask<ApiRequest, Void, TResult> {
		
	private ProgressDialog mProgressDialog;
	private ProgressTimer mProgressTimer;
	private ApiAccess mApi;
	private boolean mProgressEnabled;
	private int mMessageResId;
	private IMessageListener mMessageListener;
	private TResult mResult;
	private IResponseListener<TResult> mResponseListener;
	
	public interface IResponseListener<TResult> {
		public void onResponseReceived(TResult result);
	}

	public interface IMessage {
		public int getResourceIdentifier();
		public String getName();
	}
	
	public interface IMessageListener {
		void onMessageOccurred(IMessage message);
	}
	
	protected ApiRequestTask(ApiAccess api, IMessageListener messageListener) {
		attach(api, messageListener);
	}
	
	/**
	 * Has to be called before the task starts, since onPreExecute reads mProgressEnabled to decide
	 * whether to create the timer.
	 */
	public void enableProgressDialog(int resId) {
		mProgressEnabled = true;
		mMessageResId = resId;
	}
	
	public void attach(ApiAccess api, IMessageListener messageListener) {
		mApi = api;
		mMessageListener = messageListener;
	}
	
	public void detach() {
		mApi = null;
		mMessageListener = null;
	}
	
	/**
	 * The dialog is opened by a zero-delay timer task posted to the UI thread; holding the
	 * mProgressTimer lock and checking isCancelled keeps a dialog from opening once hideProgress
	 * has cancelled the timer.
	 */
	public void showProgress() {
		if (mProgressEnabled) {
			mProgressTimer = new ProgressTimer();
			mProgressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mApi.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mProgressTimer) {
								if (mProgressTimer.isCancelled() == false) {
									mProgressDialog = ProgressDialog.show(mApi.getContext(), "", mApi.getContext().getString(mMessageResId), true, false);
								}
							}
						}						
					});
				}
			}, 0);
		}
	}
	
	public void hideProgress() {
		if (mProgressEnabled) {
			// Depends on showProgress having created mProgressTimer, which onPreExecute does
			// whenever progress is enabled.
			synchronized (mProgressTimer) {
				mProgressTimer.cancel();				
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}	
			}			
		}
	}

    /**
     * Delivers a non-null result once and then clears result and listener, so a repeat call does
     * nothing; if no listener was set yet, the result waits for setResponseListener and a later
     * call.
     */
    public void applyResult() {
        if (mResult != null && mResponseListener != null) {
            mResponseListener.onResponseReceived(mResult);
            mResult = null;
            mResponseListener = null;
        }
    }
	
	protected void setResponseListener(IResponseListener<TResult> responseListener) {
		mResponseListener = responseListener;
	}
	
	@Override
	protected void onPreExecute() {
		showProgress();
	}
	
	@Override
	protected void onPostExecute(TResult result) {
		hideProgress();
		mResult = result;
		applyResult();
	}
	
	protected void notifyListener(IMessage message) {
		if (mMessageListener != null) {
			mMessageListener.onMessageOccurred(message);
		}
	}
	
	protected void run(ApiRequest request) {
		// executeOnExecutor exists from API 11 on, and the thread-pool executor lets several tasks
		// run at the same time.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } 
        else {
        	execute(request);
        }
	}
	
	protected ApiAccess getApi() {
		return mApi;
	}
}
