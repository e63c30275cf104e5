/*
 * A read-only pair of two strings, a difficulty type and its value.
 */
package de.mirorix.objects;

public class Difficulty {
  String type;
  String value;
  
  public String getType() {
    return type;
  }
  public String getValue() {
    return value;
  }
  
  
}
