package de.mirorix.tools;

/**
 * Listener interface for the {@link SlopeAngleActivity}. Returns the current slope angle and the accurateness status
 * from {@link SlopeAngleIndicator}.
 */
public interface ISlopeAngleListener {

  /**
   * Gets called from active {@link SlopeAngleIndicator} in case of accelerometer updates.
   * 
   * @param slope The current slope angle in degree (-180°..180°).
   */
  public void onNewSlope(float slope);

  /**
   * Gets called from {@link SlopeAngleIndicator} on orientation sensor updates when the measurement is accurate.
   */
  public void onAccuratenessReached();

  /**
   * Gets called from {@link SlopeAngleIndicator} on orientation sensor updates when the measurement is not accurate.
   */
  public void onAccuratenessLost();

}
