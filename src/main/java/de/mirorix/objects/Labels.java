/*
 * Holds one top flag, which DetailedWebTourOrPoi.transform copies when labels exist.
 */
package de.mirorix.objects;

public class Labels {
  private boolean top;

  public boolean isTop() {
    return top;
  }

  public void setTop(boolean top) {
    this.top = top;
  }

}
