// Stand-in for the session events helper of the old Facebook Android SDK samples (com.facebook.android), which is not served here.
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners for login and logout and passes session events on to them.
 */
public class SessionEvents {

	private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();

	/**
	 * Is told whether a login succeeded.
	 */
	public interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	/**
	 * Is told when a logout begins and when it has finished.
	 */
	public interface LogoutListener {

		public void onLogoutBegin();

		public void onLogoutFinish();
	}

	public static void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		sAuthListeners.remove(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		sLogoutListeners.add(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		sLogoutListeners.remove(listener);
	}

	/**
	 * Tells every auth listener, in the order they were added, that the login succeeded.
	 */
	public static void onLoginSuccess() {
		for (AuthListener listener : new ArrayList<AuthListener>(sAuthListeners)) {
			listener.onAuthSucceed();
		}
	}

	/**
	 * Tells every auth listener, in the order they were added, that the login failed.
	 */
	public static void onLoginError(String error) {
		for (AuthListener listener : new ArrayList<AuthListener>(sAuthListeners)) {
			listener.onAuthFail(error);
		}
	}
}
