/*
 * Three offline-saving switches, returned by AppProperties.getOfflineSettings.
 */
package de.mirorix.application;

public interface IOfflineSettings {
	
	public boolean offlineSavingEnabled();
	public boolean swissTopoSavingEnabled();
	public boolean swissTopoDualDownloadMode();
}
