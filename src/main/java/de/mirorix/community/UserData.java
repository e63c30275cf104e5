/*
 * A process-wide store for the community user, a singleton created on first use behind static
 * methods. It holds the user id and token from login, the profile parsed from JSON with Gson, the
 * sports and qualification trees, the last tab index and a random secret made once per instance. A
 * user counts as logged in when the id is above 0 and the token is non-empty. clearUser resets the
 * id, token and profile, but the trees, tab index and secret stay.
 */
package de.mirorix.community;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONObject;

public class UserData {
	private static UserData unique;
	private int mUserId;
	private String mToken;
	private String mSecret;
	private int mLastTabIndex;
	private CommunityUser mUser;
	private Property mSports;
	private Property mQualifications;
    private Gson mGson;

	// Konstruktor
	private UserData() {
        mGson = new Gson();
		mUserId = 0;
		mToken = "";
		// Takes 130 random bits as a base-32 string; the fixed suffix guarantees at least 8
		// characters when the random number is small, and then the first 8 are kept.
		mSecret = new BigInteger(130, new SecureRandom()).toString(32).concat("mybuffer").substring(0, 8);
		mLastTabIndex = 0;
	}
	
	public void setCommunityUser(JSONObject json) {
        // Gson maps the JSON text onto CommunityUser, replacing any profile stored before.
        mUser = mGson.fromJson(json.toString(), CommunityUser.class);
	}

	private static UserData getInstance() {
		if (unique == null) {
			unique = new UserData();
		}
		return unique;
	}

	public static boolean userLoggedIn() {
		// For example, id 42 with an empty token counts as logged out.
		return getInstance().mUserId > 0 && getInstance().mToken.length() > 0;
	}
	
	/**
	 * @return true user data has been load once
	 * false user data has not been loaded once 
	 */
	public static boolean userDataLoaded() {
		return getInstance().mUser != null;
	}
	
	public static boolean sportsAndQualificationsLoaded() {
		return (getInstance().mSports != null && getInstance().mQualifications != null);
	}

	public static void setFavouredSports(Property sports) {
		getInstance().mSports = sports;
	}

	public static Property getFavouredSports() {
		return getInstance().mSports;
	}

	public static void setOutdoorQualifications(Property qualifications) {
		getInstance().mQualifications = qualifications;
	}

	public static Property getQualifications() {
		return getInstance().mQualifications;
	}

	public static void setUser(JSONObject user) {
		// optInt gives 0 and optString gives an empty string when the key is missing, which leaves
		// userLoggedIn false.
		getInstance().mUserId = user.optInt("user");
		getInstance().mToken = user.optString("token");
	}
	
	public static void setUserDetails(JSONObject user) {
		getInstance().setCommunityUser(user);
	}

	public static void clearUser() {
		getInstance().mUserId = 0;
		getInstance().mToken = "";
		getInstance().mUser = null;
	}

	public static int getUserId() {
		return getInstance().mUserId;
	}

	public static String getToken() {
		return getInstance().mToken;
	}

	public static String getSecret() {
		return getInstance().mSecret;
	}

	public static int getLastTabIndex() {
		return getInstance().mLastTabIndex;
	}

	public static void setLastTabIndex(int mLastTabIndex) {
		getInstance().mLastTabIndex = mLastTabIndex;
	}

	/**
	 * Attaches the current sports and qualification trees to the stored profile on each call, so
	 * the result reflects the latest setFavouredSports and setOutdoorQualifications.
	 */
	public static CommunityUser getUser() {
		CommunityUser user = getInstance().mUser;
		user.setAvailableSports(getInstance().mSports);
		user.setAvailableQualifications(getInstance().mQualifications);
		return user;
	}
}
