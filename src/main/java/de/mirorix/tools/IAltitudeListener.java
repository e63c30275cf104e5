package de.mirorix.tools;

/**
 * Listener interface for callbacks of the altitude measurement.
 */
public interface IAltitudeListener {

  /**
   * Called in case of an altitude update.
   * 
   * @param altitude The new altitude.
   */
  public void onNewAltitude(long altitude);

  /**
   * Called when there are no location updates.
   */
  public void onNoSignal();

  /**
   * Called when there are location updates but none of them contain an altitude value.
   */
  public void onNoAltitudeValue();

}
