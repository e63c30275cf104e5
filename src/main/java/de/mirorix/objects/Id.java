/*
 * Holds a single string id that has only a getter.
 */
package de.mirorix.objects;

public class Id {

  private String id;
  
  public String getId() {
    return id;
  }
  
}
