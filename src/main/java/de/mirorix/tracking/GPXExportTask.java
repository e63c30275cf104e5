package de.mirorix.tracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;

import java.io.File;
import java.util.TimerTask;

/**
 * Exports the tour on a background thread, then runs the given callbacks.
 */
public class GPXExportTask extends
		AsyncTask<Runnable, Void, Runnable[]> {
	private ProgressTimer mProgressTimer;
	private ProgressDialog mProgressDialog;
	private boolean mShowProgress;
	private Activity mActivity;
	private DetailedTourOrPoi mCurrentObjectData;
	private File mTracksDir;

	/**
	 * use the public startExport() method
	 * @param showProgress show a progress dialog during export
	 * @param activity activity needed to display a progress dialog
	 * @param currentObjectData contains tour data
	 * @param trackDir directory where the track would be stored
	 */
	public GPXExportTask(boolean showProgress, Activity activity, DetailedTourOrPoi currentObjectData, File trackDir) {
		mShowProgress = showProgress;
		mActivity = activity;
		mCurrentObjectData = currentObjectData;
		mTracksDir = trackDir;
	}

	@Override
	protected void onPreExecute() {
		if (mShowProgress && mActivity != null) {
			mProgressTimer = new ProgressTimer();
			// show the progress dialog only if the export takes longer than 400 ms
			mProgressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Locking on the timer pairs with onPostExecute: a cancel made there
							// before this runs means the dialog is never shown, so no dialog is
							// left open after the export finished.
							synchronized (mProgressTimer) {
								if (!mProgressTimer.isCancelled()) {
									mProgressDialog = ProgressDialog.show(
											mActivity,
											"",
											mActivity
													.getString(R.string._Wird_geladen_____),
											true, false,
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface arg0) {
													arg0.dismiss();
													// Passing false lets a running export finish; the
													// dialog is gone but the export itself is not
													// interrupted.
													GPXExportTask.this.cancel(false);
												}
											});
								}

							}
						}
					});
				}
			}, 400L);
		}
	}

	@Override
	protected Runnable[] doInBackground(Runnable... params) {
		Log.e(getClass(), "Exporting track in asynctask");
		GPXUtils.exportTour(mActivity, mCurrentObjectData, mTracksDir);
		// Passes the callbacks through unchanged so onPostExecute can run them.
		return params;
	}

	@Override
	protected void onPostExecute(Runnable[] result) {
		if (mProgressTimer != null) {
			synchronized (mProgressTimer) {
				// Cancelling while holding the lock stops a pending show, and any dialog already
				// shown is dismissed in the same step.
				mProgressTimer.cancel();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}

		// Callbacks run on the UI thread once the export is done; null entries are skipped, and
		// with no arguments the array is empty, so nothing runs.
		for (int i =0; i < result.length;i++) {
			if (result[i] != null) {
				result[i].run();
			}
		}
	}

	/**
	 * wrapper for {@link GPXExportTask#execute(Object...)}
	 * @param optionalOnPostExecutes (optional) each optionalOnPostExecutes[i].run() will be called at the end
	 */
	public void startExport(Runnable ... optionalOnPostExecutes) {
		// Before Honeycomb, execute() already ran tasks in parallel, so only later versions need
		// the explicit thread pool.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, optionalOnPostExecutes); // for Android 3.x and up, do multithreaded
		} else {
			execute(optionalOnPostExecutes);
		}
	}

}
