/*
 * Downloads the map tiles inside a latitude/longitude box for offline use, as a cancellable
 * AsyncTask with a progress dialog. onPreExecute shows the dialog. doInBackground then checks the
 * network and the database, passes the bounds to a MapSaver and calls saveTiles with this task as
 * listener. The tile callbacks publish progress, which onProgressUpdate turns into a byte
 * estimate. The Cancel button sets the cancelled flag that shouldCancel reports, and onPostExecute
 * shows the returned string resource as a toast.
 */
package de.mirorix.saveoffline;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkUtils;

/**
 * This AsyncTask provides the functionality of saving the map tiles of an
 * area offline.
 */
public class SaveMapTilesTask extends AsyncTask<Object, Integer, Integer> implements BlockingTileLoader.BlockingTileLoaderListener
{

	/**
	 * Progress kinds sent as the first published value; PROGRESS_RESET is published alone,
	 * PROGRESS_LOADING with the tile count.
	 */
	private static final int PROGRESS_LOADING = 1;
	private static final int PROGRESS_RESET = 0;

	private Context mContext;
	private DownloadProgressDialog progressDialog;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the context.
	 */
	public SaveMapTilesTask(Context context)
	{
		this.mContext = context;
	}

	/**
	 * This method starts the task. It is necessary because the actual
	 * <code>execute(<...>)</code>-method accepts varargs, so we need to
	 * override the method.
	 * 
	 * @param list
	 *            the bounds of the area as doubles: north, west, east, south.
	 */
	public void executeWrapped(Object... list)
	{
		execute(list);
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog = new DownloadProgressDialog(mContext, MyApplication.getAppContext().getString(R.string.Karte_wird_heruntergeladen___), false);
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, MyApplication.getAppContext().getString(R.string.Abbrechen),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						dialog.dismiss();
						cancel(false);
					}
				});

		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(Object... list)
	{
		// Checked before any MapSaver is built; the returned string resource id later becomes the
		// toast text.
		if (!NetworkUtils.isNetworkAvailable())
		{
			Log.i(getClass(), "No network available");
			return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
		}

		MapSaver mapSaver = new MapSaver(mContext, MapLayerContainer.instance(mContext).getLayersForMapSaving());
		if (!mapSaver.hasDatabase())
		{
			// Because the task is now cancelled, AsyncTask hands the result to onCancelled instead
			// of onPostExecute, so only the dialog is dismissed.
			this.cancel(false);
			return R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_;
		}

		// The caller must pass four Double values in exactly this order; any other type throws
		// ClassCastException here.
		double northernmostLatitude = (Double) list[0];
		double westernmostLongitude = (Double) list[1];
		double easternmostLongitude = (Double) list[2];
		double southernmostLatitude = (Double) list[3];

		mapSaver.addArea(northernmostLatitude, westernmostLongitude, easternmostLongitude, southernmostLatitude);
		if (!mapSaver.canSaveTiles())
			return R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;

		// There's space left on the SD card, so we can try saving
		// the tiles.
		progressDialog.setBytesToLoad(mapSaver.getBytesToLoad());
		// Clears the bar before the tile callbacks start counting from zero.
		publishProgress(PROGRESS_RESET);
		mapSaver.saveTiles(this);

		// We've been cancelled.
		if (isCancelled())
			return R.string.Download_fehlgeschlagen_;

		return R.string.Download_erfolgreich_;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		switch (values[0])
		{
			case PROGRESS_RESET:
				progressDialog.resetProgressOne();
				break;

			case PROGRESS_LOADING:
				// Turns the tile count into an estimated byte count, e.g. done = 10 gives 35480 ×
				// 10 = 354,800 bytes.
				int next = (Integer) values[1];
				progressDialog.setLoadedBytes(35480L * next, PROGRESS_LOADING);
				break;
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// Close the progress dialog.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		// Shows whichever string resource doInBackground returned, success or failure.
		Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCancelled()
	{
		// Close the progress dialog.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void onTileLoaded(TileInfo info, int done, int remaining)
	{
		Log.e(getClass(), "onTileLoaded() Done=" + done + " Remaining=" + remaining);
		// Both tile callbacks forward done, so tiles already stored advance the bar just like
		// newly loaded ones.
		publishProgress(PROGRESS_LOADING, done);
	}

	@Override
	public void onTileAlreadyPresent(TileInfo info, int done, int remaining)
	{
		Log.e(getClass(), "onTileAlreadyPresent() Done=" + done + " Remaining=" + remaining);
		publishProgress(PROGRESS_LOADING, done);
	}

	@Override
	public boolean shouldCancel()
	{
		Log.e(getClass(), "onCancelled()");
		// Reports the flag that the Cancel button sets through cancel(false).
		return isCancelled();
	}

}
