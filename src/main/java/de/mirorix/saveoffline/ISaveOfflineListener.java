/*
 * Reports how offline saving ended: finished, failed with message resource, or canceled.
 */
package de.mirorix.saveoffline;

public interface ISaveOfflineListener {
  public void onSavingFinished();
  public void onSavingFailed(int messageResId);
  public void onSavingCanceled();
}
