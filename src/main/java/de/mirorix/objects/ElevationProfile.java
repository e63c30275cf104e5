/*
 * A read-only reference to an elevation profile, consisting of an id and its Meta.
 */
package de.mirorix.objects;

public class ElevationProfile {

  String id;
  Meta meta;
  
  public String getId() {
    return id;
  }
  public Meta getMeta() {
    return meta;
  }
  
  
}
