/*
 * Starts offline saving, either with or without a completion listener.
 */
package de.mirorix.saveoffline;

public interface IOfflineSaver {

  public void startOfflineSaving();
  public void startOfflineSaving(ISaveOfflineListener listener);
}
