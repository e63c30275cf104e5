/*
 * Holds a stroke color string, which transform copies onto tour results only.
 */
package de.mirorix.objects;

public class LineOptions {
  private String strokeColor;

  public String getStrokeColor() {
    return strokeColor;
  }

  public void setStrokeColor(String strokeColor) {
    this.strokeColor = strokeColor;
  }
  
}
