/*
 * A read-only id together with a boolean logo flag.
 */
package de.mirorix.objects;

public class Logo {

  private String id;
  private boolean logo;
  
  public String getId() {
    return id;
  }
  
  public boolean isLogo() {
    return logo;
  }
  
}
