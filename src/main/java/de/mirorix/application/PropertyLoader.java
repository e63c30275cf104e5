/*
 * Static helpers that read a boolean, integer or string resource through the application context.
 * When the id is not found, they print the stack trace and return a fallback: false, the caller's
 * defaultValue, or null.
 */
package de.mirorix.application;

import android.content.res.Resources;

public class PropertyLoader {

	protected static boolean getBoolean(int resId) {
		boolean value = false;
		try {
			value = getResources().getBoolean(resId);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	protected static int getInteger(int resId, int defaultValue) {
		int value = defaultValue;
		try {
			value = getResources().getInteger(resId);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	protected static String getString(int resId) {
		String value = null;
		try {
			value = getResources().getString(resId);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	protected static Resources getResources() {
		return MyApplication.getAppContext().getResources();
	}

}
