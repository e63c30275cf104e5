// Stand-in for the session store helper of the old Facebook Android SDK samples (com.facebook.android), which is not served here.
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the access token of a {@link Facebook} session in the shared preferences.
 */
public class SessionStore {

	private static final String PREFS_NAME = "facebook-session";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_EXPIRES = "expires_in";

	public static void save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_TOKEN, session.getAccessToken());
		editor.putLong(KEY_EXPIRES, session.getAccessExpires());
		// The commit result is dropped here, while the SDK samples' save returns it.
		editor.commit();
	}

	/**
	 * Puts a saved token, if any, back into the session.
	 */
	public static void restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		session.setAccessToken(prefs.getString(KEY_TOKEN, null));
		// The samples' restore then returns session.isSessionValid(); this one returns nothing.
		session.setAccessExpires(prefs.getLong(KEY_EXPIRES, 0));
	}

	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
