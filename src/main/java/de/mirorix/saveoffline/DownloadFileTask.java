/*
 * Downloads the files named by a list of URLs into an "AlpRegio" folder on external storage while
 * a progress dialog is shown. Element 0 of the argument array is a type tag, and elements 1 and up
 * are the URLs. For additional media the dialog also offers a pause button: pausing cancels the
 * task, saves the index of the unfinished file under "DownloadPaused" in shared preferences and
 * posts a notification that opens MainActivity. The next run reads that index back and resumes
 * from there. A complete run clears the saved index, and for the "audio" type it hands the last
 * file to DetailsTabActivity's media player.
 */
package de.mirorix.saveoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.DownloadProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DownloadFileTask extends AsyncTask<String, Object, String> {

	/**
	 * Compared against element 0 of the arguments after a full download.
	 */
	public static final String TYPE_ADDITIONAL_MEDIA_DOWNLOAD = "audio";
	
	/**
	 * Used as the first element of each progress update; onProgressUpdate switches on the matching
	 * literals 0 and 1.
	 */
	private static final int RESET_PROGRESSBAR = 0;
	private static final int PUBLISH_TO_USER = 1;
	
	private Activity activity;
	private DownloadProgressDialog progressDialog;
	private File destinationFile;
	private String thisType;
	/**
	 * Turns on the pause button and reading and saving of the resume index.
	 */
	private boolean additionalMediaDownload;
	/**
	 * Index into the URL arguments; it starts at 1 because index 0 holds the type tag.
	 */
	private int currentFilePosition;
	/**
	 * Lets onCancelled tell a pause apart from a plain cancel.
	 */
	private boolean paused = false;
	private boolean allDownloaded = false;
	
	public DownloadFileTask(Activity activity, boolean additionalMediaDownload) {
		this.activity = activity;
		this.additionalMediaDownload = additionalMediaDownload;
	}
	
	/**Method that is called to start the Task, will execute it on the thread pool executor on API level 11 and above
   * @param requests
   */
  public void executeWrapped(String... requests) {
    // On API 11 and above the task runs on the thread pool, so it is not queued behind other
    // AsyncTasks.
    if (Build.VERSION.SDK_INT >= 11)
      executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
    else
      execute(requests);
  }
    
	@Override
	protected void onPreExecute() {
		this.progressDialog = new DownloadProgressDialog(activity, MyApplication.getAppContext().getString(R.string.Datei_wird_heruntergeladen___), false);
		if (additionalMediaDownload) {
		  // paused is set before cancel(false) so that onCancelled sees it; cancel(false) does not
		  // interrupt the thread, so the loops below stop at their next isCancelled() check.
		  progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, MyApplication.getAppContext().getString(R.string.Pause), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		      dialog.dismiss();
		      paused = true;
		      cancel(false);
		    }
		  });
		}
		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, MyApplication.getAppContext().getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		    dialog.dismiss();
		    cancel(false);
		  }
		});
		this.progressDialog.show();
	}
	
	
	@Override
	protected String doInBackground(String... fileURL) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
			int failureCount = 0;
			
			if (additionalMediaDownload) {
			  SharedPreferences prefs = activity.getSharedPreferences("ApplicationPreferences", 0);
			  // Resumes at the saved index, or at the first URL when nothing is saved.
			  currentFilePosition = prefs.getInt("DownloadPaused", 1); 
			} else {
			  currentFilePosition = 1;
			}
			
			thisType = fileURL[0];
			
			while (currentFilePosition < fileURL.length && !isCancelled()) {
				// Sends the raw array length; onProgressUpdate subtracts 1 to leave out the type
				// tag.
				publishProgress(RESET_PROGRESSBAR, currentFilePosition, fileURL.length);
				String currentURLToFile = fileURL[currentFilePosition];
				HttpURLConnection connection = null;
				
				try {
					String fileUrlEncoded = URLEncoder.encode(currentURLToFile, "utf-8");
					destinationFile = new File(cacheDir, fileUrlEncoded.replace("+", "%20"));
					destinationFile.createNewFile();
	
					URL url = new URL(currentURLToFile.replace(" ", "%20"));
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					connection.setUseCaches(false);
	
					connection.connect();
	
					// HttpURLConnection reports -1 here when the server sends no length.
					long bytesToLoad = connection.getContentLength();
					progressDialog.setBytesToLoad(connection.getContentLength());
					// Returning here skips the allDownloaded assignment, so it stays false.
					if(SdcardHelper.instance().bytesAvailableOnSdCard() < bytesToLoad) // checked per file
						return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
					
					BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
					FileOutputStream fos = new FileOutputStream(destinationFile);
					BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
	
					byte[] data = new byte[1024];
					int byteCount = 0;
	
					long loadedBytes = 0;
					// Reads until end of stream (-1) or until the task is cancelled, publishing
					// the running byte total after each chunk.
					while ((byteCount = in.read(data, 0, 1024)) >= 0 && !isCancelled()) {
						bout.write(data, 0, byteCount);
						loadedBytes += byteCount;
						publishProgress(PUBLISH_TO_USER, loadedBytes);
					}
	
					bout.close();
					in.close();
					connection.disconnect();
					
				} catch (Exception e) {
					if (connection != null) {
						connection.disconnect();
					}
					e.printStackTrace();
					failureCount++;
					// continue with the next file
					++currentFilePosition;
					// A failed file is counted and skipped, not retried.
					continue;
				}
				
				// On cancel the index is not advanced, so a paused download restarts the
				// unfinished file.
				if (!isCancelled()) {
				  ++currentFilePosition;
				} else {
				  break;
				}
			}
			
			allDownloaded = failureCount == 0;
			if(fileURL.length == 2)
				return (failureCount > 0 ? MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen_) : MyApplication.getAppContext().getString(R.string.Download_erfolgreich_));
			else {
				// For example, 4 URLs (length 5) with 1 failure report 3 of 4 files.
				int downloadCount = (fileURL.length-1) - failureCount;
				return String.format(MyApplication.getAppContext().getString(R.string._d_von__d_Dateien_erfolgreich_heruntergeladen_), Integer.valueOf(downloadCount), Integer.valueOf(fileURL.length-1));
			}
		}
		return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
	}
	
	@Override
	protected void onProgressUpdate(Object... progress) {
		Integer updateType = (Integer) progress[0];
		switch(updateType){
		case 0:
			progressDialog.resetProgressOne();
			Integer currentFile = (Integer) progress[1];
			Integer totalFileCount = ((Integer) progress[2])-1;
			// The "file n of m" message is shown only when more than one file is being loaded.
			if(totalFileCount > 1){
				progressDialog.getDialogMessage().setText(MyApplication.getAppContext().getString(R.string.Datei_)+currentFile.toString()+MyApplication.getAppContext().getString(R.string._von_)+totalFileCount.toString()+MyApplication.getAppContext().getString(R.string._wird_heruntergeladen___));
			}
			break;
		case 1:
			progressDialog.setLoadedBytes((Long) progress[1], 1);
			break;
		}
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}


		// if data is downloaded successfully, save the info
		if (allDownloaded) {
		  if (additionalMediaDownload) {
		    SharedPreferences prefs = activity.getSharedPreferences("ApplicationPreferences", 0);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Marks the media as downloaded and drops the resume index.
        prefEditor.putBoolean("DontAskAgain", true);
        if (prefs.contains("DownloadPaused")) {
          prefEditor.remove("DownloadPaused");
        }
        prefEditor.commit();
		  }
			// destinationFile holds the last file written, which is the one handed to the player.
			if(thisType.equals(TYPE_ADDITIONAL_MEDIA_DOWNLOAD) && activity instanceof DetailsTabActivity){
				try {
					((DetailsTabActivity) activity).prepareMediaPlayer(destinationFile.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (destinationFile != null) {
				// Only the most recent destination file is deleted.
				destinationFile.delete();
			}
		}

		Toast.makeText(activity, result, Toast.LENGTH_LONG).show();

	}

	@SuppressWarnings("deprecation")
  @Override
	protected void onCancelled() {
		// The activity's finishing state is checked before dismissing the dialog.
		if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
			progressDialog.dismiss();
		}
		if (destinationFile != null) {
			destinationFile.delete();
		}
		
		int msgResId;
		if (additionalMediaDownload && paused) { // paused
		  msgResId = R.string.Download_pausiert_;
		  
		  SharedPreferences prefs = activity.getSharedPreferences("ApplicationPreferences", 0);
      SharedPreferences.Editor prefEditor = prefs.edit();
      // Stores the index of the file that was interrupted; doInBackground reads it back on the
      // next run.
      prefEditor.putInt("DownloadPaused", currentFilePosition);
      prefEditor.commit();
		  
		  NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notification = new Notification();
      notification.icon = R.drawable.icon;
      notification.defaults = Notification.DEFAULT_ALL;
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      
      Intent notificationIntent = new Intent(activity, MainActivity.class);
      notificationIntent.putExtra("DownloadPaused", currentFilePosition);
      
      String notification_title;
      // The title depends on which guide types AppProperties includes, falling back to the video
      // title.
      if(AppProperties.includeAudioGuide() && AppProperties.includeVideoGuide()){
        notification_title = MyApplication.getAppContext().getString(R.string.Zusaetzliche_Medieninhalte);
      }
      else if(AppProperties.includeAudioGuide()){
        notification_title = MyApplication.getAppContext().getString(R.string.Zusaetzliche_Audioinhalte);          
      }
      else{
        notification_title = MyApplication.getAppContext().getString(R.string.Zusaetzliche_Videoinhalte);
      }
      
      notification.setLatestEventInfo(activity, notification_title, MyApplication.getAppContext().getString(R.string.Download_unterbrochen___Jetzt_fortsetzen___),
          PendingIntent.getActivity(activity, 0, notificationIntent, 0));
      // Integer.hashCode returns the int value itself, so the notification id equals the resume
      // index.
      int notificationID = new Integer(currentFilePosition).hashCode();
      notificationManager.notify(notificationID, notification);
		} else { // cancel button pressed
		  msgResId = R.string.Download_abgebrochen_;
		}
		
		Toast.makeText(activity, msgResId, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Pauses the download by cancelling the task
	 */
	public void pause() {
	  // Same effect as the dialog's pause button.
	  paused = true;
	  cancel(false);
	}
}
