/*
 * Defines the tabs of a details screen, looked up by builder key, and the callbacks through which
 * a details fragment receives the full data of one tour or point, in a plain and an asynchronous
 * variant.
 */
package de.mirorix.fragments;

import de.mirorix.objects.DetailedTourOrPoi;

import java.util.Locale;

public interface IDetailsFragment {

	public enum DetailsTabType {
		DETAILS, MAP, IMAGES, ELEVATIONPROFILE, OFFLINE, LIFTS, TRACK_STATISTIC, WAYPOINTS;

		public static final String BUNDLE_KEY_TABTYPE = "IDetailsFragment-tabtype";

		/**
		 * The key is upper-cased with Locale.US and matched to a constant name; an unknown or null
		 * key is logged and yields null.
		 */
		public static DetailsTabType fromAlpBuilderKey(String key) {
			DetailsTabType type = null;
			try {
				type = valueOf(key.toUpperCase(Locale.US));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return type;
		}

	}

	void onNewDetailedData(DetailedTourOrPoi detailedTourOrPoi);

	void onNewDetailedDataAsync(DetailedTourOrPoi detailedTourOrPoi);

}
