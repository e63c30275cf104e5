/*
 * A Region copied from another one and tagged with a geocoder result string. The constructor
 * copies the bbox, content flag, id, name, level and child regions, and marks the content as
 * already checked.
 */
package de.mirorix.objects;

public class GeocoderRegion extends Region {
  /**
   * Transient, so serialization drops the geocoder result.
   */
  private transient String mGeocoderResult = null;
  
  public GeocoderRegion(Region region, String geocoderResult) {
    setBbox(region.getBbox());
    setHasContent(region.hasContent());
    setId(region.getId());
    setName(region.getName());
    setLevel(region.getLevel());
    setRegion(region.getRegion());
    setCheckedContent(true);
    mGeocoderResult = geocoderResult;
  }
  
  public String getGeocoderResult() {
    return mGeocoderResult;
  }
  
  /**
   * Regions match when name, id and geocoder result are equal, and each result must be non-null,
   * so a null result never matches another object. A null name or id on the other object throws a
   * NullPointerException.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
        return true;
    }
    if (!(obj instanceof GeocoderRegion)) {
        return false;
    }
    GeocoderRegion compare = (GeocoderRegion)obj;
    
    return compare.getName().equals(getName()) && 
           compare.getId().equals(getId()) &&
           compare.getGeocoderResult() != null && 
           compare.getGeocoderResult().equals(mGeocoderResult);
    }
}
