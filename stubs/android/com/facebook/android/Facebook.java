// Stand-in for the session class of the old Facebook Android SDK (com.facebook.android), which is not served here.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session with the sign-in service. No service is asked: {@link #authorize} signs in at once
 * with a new token, and {@link #request} keeps what is posted in memory and answers with its id.
 */
public class Facebook {

	/** Authorizes with the web login dialog instead of another app. */
	public static final int FORCE_DIALOG_AUTH = -1;

	/** How long a new token is valid, in milliseconds. */
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

	/** Everything posted by any session of this process, in the order it was posted. */
	private static final List<Post> sPosts = new ArrayList<Post>();

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * @return whether there is a token that has not expired; an expiry of 0 means it never does
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Signs in: the session gets a new token, valid for 60 days, and the listener's onComplete
	 * receives it as "access_token" with "expires_in" in seconds.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, BaseDialogListener listener) {
		// The activity, permissions and activityCode are ignored, and onComplete runs before
		// authorize returns. The real SDK opens its login dialog or the Facebook app and reports
		// later, which can also go to onCancel or an error callback.
		mAccessToken = mAppId + "|" + UUID.randomUUID().toString();
		mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;

		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", Long.toString(TOKEN_LIFETIME / 1000));
		listener.onComplete(values);
	}

	/**
	 * Sends a request to the given graph path. What is sent is kept in memory; the answer is a
	 * JSON object with the id of the new entry, e.g. {"id":"1"}.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) {
		String id;
		synchronized (sPosts) {
			// Nothing is sent to the Graph API, unlike the real SDK. The id is the request's
			// position among all requests of all sessions, starting at 1.
			sPosts.add(new Post(mAccessToken, graphPath, httpMethod, new Bundle(params)));
			id = Integer.toString(sPosts.size());
		}
		try {
			return new JSONObject().put("id", id).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the parameters of what any session of this process posted to the graph path, oldest
	 *         first (copies)
	 */
	public static List<Bundle> posted(String graphPath) {
		List<Bundle> posted = new ArrayList<Bundle>();
		synchronized (sPosts) {
			for (Post post : sPosts) {
				if (post.graphPath.equals(graphPath) && "POST".equals(post.httpMethod)) {
					posted.add(new Bundle(post.params));
				}
			}
		}
		return posted;
	}

	String getAccessToken() {
		return mAccessToken;
	}

	void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	long getAccessExpires() {
		return mAccessExpires;
	}

	void setAccessExpires(long accessExpires) {
		mAccessExpires = accessExpires;
	}

	/**
	 * One request as it was sent.
	 */
	private static class Post {

		final String accessToken;
		final String graphPath;
		final String httpMethod;
		final Bundle params;

		Post(String accessToken, String graphPath, String httpMethod, Bundle params) {
			this.accessToken = accessToken;
			this.graphPath = graphPath;
			this.httpMethod = httpMethod;
			this.params = params;
		}
	}
}
