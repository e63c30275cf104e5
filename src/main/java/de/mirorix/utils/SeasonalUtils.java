/*
 * Chooses summer or winter drawables for the backgrounds and the splash screen. The choice follows
 * the date when seasonal images are enabled in the app properties; otherwise summer is always
 * used.
 */
package de.mirorix.utils;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;

import java.util.Calendar;

public abstract class SeasonalUtils {

	public static int getMainBackgroundId() {
		return isSummer() ? R.drawable.mainbackground : R.drawable.mainbackground_winter;
	}

	public static int getTableBackgroundId() {
		return isSummer() ? R.drawable.tablebackground : R.drawable.tablebackground_winter;
	}

	public static int getSplashImageId() {
		return isSummer() ? R.drawable.splash : R.drawable.splash_winter;
	}

	public static boolean isSummer() {
		if (AppProperties.seasonalBackgroundImage()) {
			Calendar cal = Calendar.getInstance();
			// Calendar months start at 0, so 1 is added to get January as 1.
			int month = cal.get(Calendar.MONTH) + 1;
			int monthDay = cal.get(Calendar.DAY_OF_MONTH);

			// Summer runs from 1 April to 14 November inclusive; for example, 15 November and 31
			// March count as winter.
			return (month >= 4 && month <= 10) || (month == 11 && monthDay <= 14);
		}
		return true;
	}
}
