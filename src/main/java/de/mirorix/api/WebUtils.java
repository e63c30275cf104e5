/*
 * Builds values for web requests: a user agent string describing app version, device, OS release
 * and locale, comma-joined batches of at most forty ids per string, and the key and lang query
 * parameters taken from the shared ApiSettings. The helpers are static and keep no state;
 * requestifyIdArray only wraps the array as a list and delegates to requestifyIdCollection.
 */
package de.mirorix.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class WebUtils {

	/**
	 * Returns the user agent value built from app name, version, device, OS and locale.
	 */
	public static String getUserAgentValue(Context context) {
		String appname = context.getString(R.string.app_name);
		
		// Version comes from the package containing OAApiV1; if the package manager cannot find
		// it, 'unknown version' is used and the stack trace printed, so this lookup never aborts
		// the method.
		String versionName;
		try {
			ComponentName comp = new ComponentName(context, OAApiV1.class);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "unknown version";
			e.printStackTrace();
		}
		
		String device = Build.DEVICE != null ? Build.DEVICE : "unknown device";
		String model = Build.MODEL != null ? Build.MODEL : "unknown model";
		// Stays 'unknown OS' for any SDK level outside 3 to 19, since each check below matches
		// exactly one level.
		String osVersionString = "unknown OS";
		
		if(Build.VERSION.SDK_INT == 3)
			osVersionString = "Android 1.5 Cupcake";
		if(Build.VERSION.SDK_INT == 4)
			osVersionString = "Android 1.6 Donut";
		if(Build.VERSION.SDK_INT == 5)
			osVersionString = "Android 2.0 Eclair";
		if(Build.VERSION.SDK_INT == 6)
			osVersionString = "Android 2.0.1 Eclair";
		if(Build.VERSION.SDK_INT == 7)
			osVersionString = "Android 2.1 Eclair";
		if(Build.VERSION.SDK_INT == 8)
			osVersionString = "Android 2.2 Froyo";
		if(Build.VERSION.SDK_INT == 9)
			osVersionString = "Android 2.3.x Gingerbread";
		if(Build.VERSION.SDK_INT == 10)
			osVersionString = "Android 2.3.x Gingerbread";
		if(Build.VERSION.SDK_INT == 11)
			osVersionString = "Android 3.0.x Honeycomb";
		if(Build.VERSION.SDK_INT == 12)
			osVersionString = "Android 3.1.x Honeycomb";
		if(Build.VERSION.SDK_INT == 13)
			osVersionString = "Android 3.2 Honeycomb";
		if(Build.VERSION.SDK_INT == 14)
			osVersionString = "Android 4.0.x Ice Cream Sandwich";
		if(Build.VERSION.SDK_INT == 15)
			osVersionString = "Android 4.0.x Ice Cream Sandwich";
		if(Build.VERSION.SDK_INT == 16)
			osVersionString = "Android 4.1 Jelly Bean";
		if(Build.VERSION.SDK_INT == 17)
			osVersionString = "Android 4.2 Jelly Bean";
		if(Build.VERSION.SDK_INT == 18)
			osVersionString = "Android 4.3 Jelly Bean";
		if(Build.VERSION.SDK_INT == 19)
			osVersionString = "Android 4.4 Kit Kat";
		
		String locale = context.getResources().getConfiguration().locale.toString();
		// Example result: 'App 2.1 (devicename-modelname; Android 4.3 Jelly Bean; de_DE)'.
		String result = appname + " " + versionName + " (" + device + "-" + model + "; " + osVersionString + "; " + locale + ")";
		// Only lowercase ä, ü and ö are rewritten; uppercase umlauts and other non-ASCII
		// characters pass through unchanged.
		result = result.replace("ä", "ae").replace("ü", "ue").replace("ö", "oe");

		return result;
	}
	
	public static String[] requestifyIdArray(String[] idArray) {
		return requestifyIdCollection(Arrays.asList(idArray));
	}
	
	public static String[] requestifyIdCollection(Collection<String> idCollection) {
		int itemsPerRequest = 40;
		// Slot count is the ceiling of size/40: 85 ids give 85/40 = 2 with remainder 5, so 3
		// slots; 80 ids give exactly 2; an empty collection gives a zero-length array.
		String[] listArray = new String[idCollection.size() % itemsPerRequest == 0 ? idCollection.size() / itemsPerRequest : idCollection.size() / itemsPerRequest + 1];

		int i = 0;
		int k = 0;
		StringBuilder sBuilder = new StringBuilder();
		Iterator<String> iterator = idCollection.iterator();
		while (iterator.hasNext()) {
			i++;
			sBuilder.append(iterator.next());
			// Every 40th id closes the current chunk without a trailing comma; every other id is
			// followed by a comma.
			if (i % itemsPerRequest == 0) {
				listArray[k] = sBuilder.toString();
				k++;
				sBuilder = new StringBuilder();
			} else {
				sBuilder.append(",");
			}
		}

		// A partial final chunk always ends with a comma, which substring drops; with 85 ids the
		// third slot gets the last 5 ids as 'a,b,c,d,e'.
		if (i % itemsPerRequest != 0 && sBuilder.length() > 0) {
			listArray[k] = sBuilder.substring(0, (sBuilder.length() - 1));
		}
		
		return listArray;
	}
	
	public static void appendLangAndKey(Context context, Uri.Builder uri) {
		ApiSettings apiSettings = AppProperties.getApiSettings();
		uri.appendQueryParameter("key", apiSettings.getApiKey());
		uri.appendQueryParameter("lang", apiSettings.getLanguage());
	}
}
