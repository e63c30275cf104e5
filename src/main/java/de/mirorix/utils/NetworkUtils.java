/*
 * Answers connectivity questions through the system ConnectivityManager of the application
 * context.
 */
package de.mirorix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.mirorix.application.MyApplication;

public class NetworkUtils {


	public static boolean isNetworkAvailable() {

		ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		// True while the active network is connected or still connecting; false when there is no
		// active network.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	public static boolean isWifiAvailable() {

		ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Accepts only an established Wi-Fi connection, unlike the check above, which also accepts
		// connecting.
		return wifi.isConnected();
	}
}
