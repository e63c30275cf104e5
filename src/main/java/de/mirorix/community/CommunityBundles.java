/*
 * Caches the register bundle and login data in memory so forms can be refilled, and persists login
 * data in the "ApplicationPreferences" preferences with both key names and values passed through
 * CryptoUtils. loadLoginData reads the preferences only when nothing is cached, and saveLoginData
 * updates the cache and either stores or removes the credentials depending on the keep flag. It
 * also builds the bundles for the login, password reset and user screens.
 */
package de.mirorix.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import de.mirorix.bundles.LoginData;
import de.mirorix.utils.CryptoUtils;

/** Class providing and storing information bundles, especially to restore their content */
public class CommunityBundles {
	private Context mContext;
	private Bundle mRegisterBundle;
	private LoginData mLoginData;

	public CommunityBundles(Context context) {
		mContext = context;
	}

	public void saveRegisterBundle(Bundle registerBundle) {
		mRegisterBundle = registerBundle;
	}

	/**
	 * Without a saved bundle every text field is empty rather than absent, so the length checks in
	 * checkRegisterData get strings, and the newsletter box starts checked.
	 */
	public Bundle loadRegisterBundle() {
		if (mRegisterBundle != null) {
			return mRegisterBundle;
		} else {
			Bundle registerBundle = new Bundle();
			registerBundle.putString("firstname", "");
			registerBundle.putString("lastname", "");
			registerBundle.putString("email", "");
			registerBundle.putString("password", "");
			registerBundle.putString("passwordRepeated", "");
			registerBundle.putBoolean("subscribe", true);
			return registerBundle;
		}
	}
	
	public void clearLoginData() {
		mLoginData = null;
	}

	public void saveLoginData(LoginData loginData) {
		mLoginData = loginData;
		SharedPreferences settings = mContext.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The keep flag is written even if encryption fails; exceptions are only printed and
		// commit still runs, and a later lookup finds the entries only if encrypting a key name
		// gives the same string each time.
		editor.putBoolean("keepLoginData", mLoginData.getKeepData());
		try {
			CryptoUtils crypto = CryptoUtils.getInstance();
			if (mLoginData.getKeepData()) {
				editor.putString(
						crypto.encryptString("communityUserName"),
						crypto.encryptString(mLoginData.getUser()));
				editor.putString(
						crypto.encryptString("communityPassword"),
						crypto.encryptString(mLoginData.getPassword()));
			} else {
				editor.remove(crypto.encryptString("communityUserName"));
				editor.remove(crypto.encryptString("communityPassword"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	public LoginData loadLoginData() {
		if (mLoginData != null) {
			return mLoginData;
		} else {
			mLoginData = new LoginData();
			SharedPreferences settings = mContext.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
			// Defaults to keeping data when nothing was ever saved; absent credentials are read as
			// "" before decryption, and if decryption throws the LoginData keeps its defaults.
			mLoginData.setRememberData(settings.getBoolean("keepLoginData", true));
			try {
				CryptoUtils crypto = CryptoUtils.getInstance();
				mLoginData.setUser(crypto.decryptString(
						settings.getString(crypto.encryptString("communityUserName"), "")));
				mLoginData.setPassword(crypto.decryptString(
						settings.getString(crypto.encryptString("communityPassword"), "")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mLoginData;
		}
	}
	
	public Bundle loadLoginBundle() {
		Bundle loginBundle = new Bundle();
		loginBundle.putParcelable("loginData", loadLoginData());
		return loginBundle;
	}
	
	/**
	 * Only the password is blanked, so with keep enabled the user name stays stored.
	 */
	public void clearPasswordFromLoginData() {
		LoginData loginData = loadLoginData();
		loginData.setPassword("");
		saveLoginData(loginData);
	}
	
	public Bundle createHashBundle(String hash) {
		Bundle hashBundle = new Bundle();
		hashBundle.putString("hash", hash);
		hashBundle.putString("password", "");
		hashBundle.putString("passwordRepeated", "");
		return hashBundle;
	}
	
	public void createAndSaveLoginBundleFromRegisterBundle() {
		// Turns the registration email and password into the login data and clears the register
		// bundle so the form starts empty; without a register bundle a fresh LoginData is still
		// saved.
		mLoginData = new LoginData();
		if (mRegisterBundle != null) {
			mLoginData.setUser(mRegisterBundle.getString("email"));
			mLoginData.setPassword(mRegisterBundle.getString("password"));
			mRegisterBundle = null;
		}
		saveLoginData(mLoginData);
	}

	/**
	 * Create bundle holding the logged in user's account and profile data
	 * @return Bundle	user bundle
	 */
	public Bundle createUserBundle() {
		CommunityUser user = UserData.getUser();
		
		Bundle myAccount = new Bundle();
		myAccount.putBoolean("subscribe", user.getSubscribesNewsletter());
		Bundle myProfile = new Bundle();
		Bundle editMyProfile = new Bundle();
		editMyProfile.putParcelable(EditMyProfileFragment.EDIT_PROFILE_KEY,
				new EditProfile(user));
		
		Bundle userBundle = new Bundle();
		// Needs a logged-in user from UserData; the "myprofile" sub-bundle is left empty while
		// "editmyprofile" carries an EditProfile built from that user.
		userBundle.putInt("selectedTab", UserData.getLastTabIndex());
		userBundle.putBundle("myaccount", myAccount);
		userBundle.putBundle("myprofile", myProfile);
		userBundle.putBundle("editmyprofile", editMyProfile);
		
		return userBundle;
	}

}
