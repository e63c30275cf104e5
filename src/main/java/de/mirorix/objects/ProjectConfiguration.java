/*
 * Holds the app's version info: a version code kept as a string and an optional changelog.
 */
package de.mirorix.objects;

import de.mirorix.utils.Log;

public class ProjectConfiguration {
	
	VersionInfo version;
	
	public VersionInfo getVersionInfo() {
		return version;
	}
	
	public class VersionInfo {
		String code;
		String changelog;
		
		/**
		 * Parses the stored code and logs the outcome. A null or non-numeric code, such as "4.2",
		 * is logged as invalid and yields 0.
		 */
		public int getVersionCode() {
			int versionCode = 0;
			try {
				versionCode = Integer.parseInt(code);
				Log.i(getClass(), "market version code: " + versionCode);
			}
			catch (NumberFormatException e) {
				Log.i(getClass(), "invalid market version code: " + code);
			}
			return versionCode;
		}
		
		public boolean hasChangeLog() {
			return changelog != null && !changelog.equals("");
		}
		
		public String getChangeLog() {
			return changelog;
		}
	}
}
