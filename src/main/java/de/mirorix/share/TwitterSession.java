/*
 * Stores and reads three string entries in a private preferences file. storeAccessToken writes
 * them together and resetAccessToken removes them together, while the getters read them back
 * independently, so a session counts as stored only when both the token and its secret are
 * present.
 */
package de.mirorix.share;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * Keeps the Twitter access token, its secret and the user name in the shared preferences, so a
 * user stays logged in between launches.
 */
public class TwitterSession
{
	private static final String	PREFS_NAME			= "twitter_session";
	private static final String	KEY_TOKEN			= "access_token";
	private static final String	KEY_TOKEN_SECRET	= "access_token_secret";
	private static final String	KEY_USERNAME		= "user_name";

	private SharedPreferences	mPrefs;

	public TwitterSession(Context context)
	{
		// MODE_PRIVATE keeps the file to this app; every TwitterSession instance reads and writes
		// the same file.
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void storeAccessToken(AccessToken accessToken, String username)
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		// accessToken must not be null; its token and secret are read here.
		editor.putString(KEY_TOKEN, accessToken.getToken());
		editor.putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret());
		editor.putString(KEY_USERNAME, username);
		// commit writes synchronously, so the values are on disk when the method returns.
		editor.commit();
	}

	public void resetAccessToken()
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove(KEY_TOKEN);
		editor.remove(KEY_TOKEN_SECRET);
		editor.remove(KEY_USERNAME);
		// Removing all three entries in one commit means no half-cleared session is ever stored.
		editor.commit();
	}

	/**
	 * @return the stored user name, or null if none is stored
	 */
	public String getUsername()
	{
		return mPrefs.getString(KEY_USERNAME, null);
	}

	/**
	 * @return the stored access token, or null if none is stored
	 */
	public AccessToken getAccessToken()
	{
		String token = mPrefs.getString(KEY_TOKEN, null);
		String tokenSecret = mPrefs.getString(KEY_TOKEN_SECRET, null);

		// A half-stored pair, with only one of the two values present, gives null just as no
		// session does.
		if (token != null && tokenSecret != null)
		{
			return new AccessToken(token, tokenSecret);
		}
		return null;
	}
}
