/*
 * Wraps the current conditions as TourOrPoi entries, giving a fresh empty list instead of null.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Conditions {

  private ArrayList<TourOrPoi> currentCondition;

  public ArrayList<TourOrPoi> getConditions() {
    return currentCondition == null ? new ArrayList<TourOrPoi>() : currentCondition;
  }

}
