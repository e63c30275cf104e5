package de.mirorix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationUtils {
	/**
	 * Determines the default orientation which a certain device has.
	 *
	 * The "default orientation" of a device is the orientation in which the
	 * device looks better/is easier to hold. This is usually portrait for
	 * phones and landscape for tablets.
	 *
	 * @param context
	 *            The context which is used to determine orientation
	 * @return Configuration.ORIENTATION_LANDSCAPE or
	 *         Configuration.ORIENTATION_PORTRAIT
	 */
	public static int getDeviceDefaultOrientation(Context context) {
		int configuredOrientation = getConfiguredOrientation(context);
		int rotation = getActualRotation(context);

		// A landscape configuration at rotation 0 or 180, or portrait at 90 or 270, means the
		// natural orientation is landscape.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && configuredOrientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && configuredOrientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	/**
	 * Returns the ActivityInfo.SCREEN_ORIENTATION_*-Value which can be used to
	 * request a orientation even for devices which only have a
	 * ActivityInfo.SCREEN_ORIENTATION_(LANDSCAPE|PORTRAIT) setting.
	 *
	 * @param context              The context which is used to determine orientation
	 * @return ActivityInfo.SCREEN_ORIENTATION_*
	 */
	public static int getScreenOrientation(Context context) {
		int result;
		int defaultOrientation = getDeviceDefaultOrientation(context);
		int rotation = getActualRotation(context);

		// The same physical rotation means a different orientation for landscape-default and
		// portrait-default devices, so each case maps both.
		if (rotation == Surface.ROTATION_90) {
			result = (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		} else if (rotation == Surface.ROTATION_180) {
			result = (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		} else if (rotation == Surface.ROTATION_270) {
			result = (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			result = (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT	: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return result;
	}

	/**
	 * Adds the display rotation in 90 degree steps. Example: 300 at rotation 1 gives 390, wrapped
	 * to 30.
	 */
	public static int getRotatedDegree(Context context, float degree) {
		int displayRotation = getActualRotation(context);
		int result = (int)degree;
		if (displayRotation == 1) {
			result += 90;
		} else if (displayRotation == 2) {
			result += 180;
		} else if (displayRotation == 3) {
			result += 270;
		}
		// Only one wrap is applied, so a degree of 360 or more passed in can come back above 359.
		if (result >= 360) {
			result -= 360;
		}
		return result;
	}

	private static int getConfiguredOrientation(Context context) {
		Configuration config = context.getResources().getConfiguration();
		return config.orientation;
	}

	private static int getActualRotation(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay().getRotation();
	}

	/**
	 * Hands orientation back to the sensor after the delay, skipping activities that are closing
	 * or gone.
	 */
	public static void resetActivityToAutoOrientation(final Activity activity, long delay) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing() &&
						!activity.isDestroyed()) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
		}, delay);
	}
}
