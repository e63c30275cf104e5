/*
 * Keeps the process-wide application context in a static field set during onCreate, and on each
 * start compares the installed version code with the one stored in private preferences so that
 * downloaded data is cleared after an update. Static helpers build server addresses and an HTTP
 * client. When AppProperties.getTestingServerData() is non-null, its slash-separated value
 * supplies the host in its first part and, for the client, credentials in its second and third
 * parts; otherwise fixed production hosts are used. Other classes such as PropertyLoader reach
 * resources through getAppContext, which returns null until onCreate has run.
 */
package de.mirorix.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.saveoffline.FileUtils;

import java.io.File;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyApplication extends Application {
	private static final String PREFERENCE_KEY_VERSION_CODE = "version_code";
	public static final String PREFERENCE_FILENAME = "ApplicationPreferences";

	private static final String TAG = "MyApplication";
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before checkIfUpdated runs and before any static helper here or
		// PropertyLoader reads context.
		context = getApplicationContext();
		checkIfUpdated();
	}

	/**
	 * check if app version has changed. if so, clear update-data caches to use
	 * updated data-files from /assets instead.
	 */
	private void checkIfUpdated() {
		try {
			final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final int versionCode = packageInfo.versionCode;
			final SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILENAME, Application.MODE_PRIVATE);
			// A missing stored value defaults to -1, so a first install also takes this branch,
			// while an equal or lower version code (stored 12, installed 12) skips the cleanup.
			if (versionCode > preferences.getInt(PREFERENCE_KEY_VERSION_CODE, -1)) {
				Log.d(TAG, "app was updated, clearing update-data to use new assets instead");
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// This runs off the main thread and hands the files directory and the
						// three name prefixes to FileUtils.deleteFolderContentExceptPattern.
						File dataDir = getFilesDir();
						FileUtils.deleteFolderContentExceptPattern(dataDir, "oids-merkzettel", "details-",
								"dynamicmenus-");
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// The version is saved only after the background work finishes, so if the
						// process ends earlier, the cleanup runs again on the next start.
						preferences.edit().putInt(PREFERENCE_KEY_VERSION_CODE, versionCode).commit();
						Log.d(TAG, "cleared update-data and stored new version code: " + versionCode);
					};
				}.execute();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static Context getAppContext() {
		return MyApplication.context;
	}

	public static File getTracksDirectory() {
		// This reads the static context directly, so it needs onCreate to have run.
		String saveDirectoryName = context.getResources().getString(R.string.save_directory_name);
		return new File(Environment.getExternalStorageDirectory(), saveDirectoryName + " Tracks");
	}

	/**
	 * get http-Client Object.
	 */
	public static DefaultHttpClient getHttpClient() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		if (AppProperties.getTestingServerData() != null) {
			// The value needs at least three parts; host/user/pass gives the host, user and
			// password. An AuthScope with a null host and port -1 applies these credentials to any
			// host and port.
			String[] dataArray = AppProperties.getTestingServerData().split("/");
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1),
					new UsernamePasswordCredentials(dataArray[1], dataArray[2]));
		}
		return httpClient;
	}

	// -------------------------------------------------------------
	// ----------------------- API Urls
	// ----------------------------------
	// -------------------------------------------------------------

	/**
	 * Get the project API Url of the OA Api
	 * 
	 * @return String The project API URL
	 */
	public static String getProjectHostUrl() {
		return MyApplication.getApiHostUrl() + "project/";
	}
	
	/**
	 * Get the base region API Url of the OA Api
	 * 
	 * @return String The region API URL
	 */
	public static String getRegionHostUrl() {
		return MyApplication.getApiHostUrl() + "region/";
	}

	/**
	 * Get the API base url,
	 * 
	 * @return API base url (http)
	 */
	public static String getApiHostUrl() {
		return "http://" + getApiBaseHost() + "/api/";
	}

	/**
	 * Get the API base url with https,
	 * 
	 * @return API base url (https)
	 */
	public static String getSecureApiHostUrl() {
		return "https://" + getApiBaseHost() + "/api/";
	}

	public static String getPdfHostUrl() {
		return "http://" + getApiBaseHost() + "/itextpdf2/";
	}

	public static String getImageUrl() {
		if (AppProperties.getTestingServerData() == null) {
			return "http://img.oastatic.com/img/";
		} else {
			return "http://" + getApiBaseHost() + "/img/";
		}
	}

	public static String getApiBaseHost() {
		if (AppProperties.getTestingServerData() == null) {
			return "www.outdooractive.com";
		} else {
			return AppProperties.getTestingServerData().split("/")[0];
		}
	}

}
