/*
 * Resolves a NavigationItem's URI to an intent off the UI thread and then starts it. onPreExecute
 * schedules a timer that shows a cancelable progress dialog after 400 ms. doInBackground asks
 * NavigationItemsHelper for the intent, and onPostExecute cancels the timer, dismisses any dialog
 * and launches the activity. Both sides lock on the timer object, so the dialog is not opened once
 * the result has arrived.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;

import java.util.TimerTask;

/**
 * Class to resolve a uri inside a thread. Returns the Intent as result.
 * 
 */
public class ResolveUriTask extends AsyncTask<NavigationItem, Void, Intent> {

	private ProgressDialog progressDialog;
	private ProgressTimer progressTimer;
	private Activity context;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the current ui thread context
	 */
	public ResolveUriTask(Activity context) {
		this.context = context;
	}

	public void executeWrapped(NavigationItem... params) {
		// From Honeycomb on, plain execute runs tasks one after another, so the thread pool
		// executor is chosen to let them run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}

	@Override
	protected void onPreExecute() {
		progressTimer = new ProgressTimer();

		progressTimer.schedule(new TimerTask() {
			public void run() {

				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (progressTimer) {
							// Checked under the lock, so a dialog is not opened after
							// onPostExecute has cancelled the timer.
							if (!progressTimer.isCancelled()) {
								// show progress dialog after 400ms
								progressDialog = ProgressDialog.show(context, "", context.getString(R.string._Wird_geladen_____), true, true,
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(DialogInterface dialog) {
												dialog.dismiss();
												// Cancelling the task means onPostExecute is not
												// called, so no activity is started.
												ResolveUriTask.this.cancel(true);
											}
										});
							}
						}
					}
				});
			}
		}, 400);
	}

	@Override
	protected Intent doInBackground(NavigationItem... item) {
		// Only the first item is resolved; any further parameters are ignored.
		String uri = item[0].getUri();
		Intent intent = NavigationItemsHelper.getIntentFromUri(context, uri, item[0].getTitle());

		if (intent != null) {
			Log.e(this.getClass(), "trying to start activity " + intent.toUri(0) + " for uri " + uri);
		} else {
			Log.e(this.getClass(), "no intent found for uri " + uri);
		}

		return intent;
	}

	@Override
	protected void onPostExecute(Intent intent) {
		// Cancels the timer first, under the lock, so a pending show sees isCancelled and skips.
		synchronized (progressTimer) {
			// cancel open dialog
			progressTimer.cancel();

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		if (intent != null) {
			try {
				// A failed start, such as no matching activity, shows a toast instead of crashing;
				// a null intent starts nothing.
				context.startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(context, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}
}
