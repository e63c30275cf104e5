/*
 * Records the compass directions a slope faces as boolean flags, and renders the set flags as a
 * string of HTML img tags that point at Android asset star images.
 */
package de.mirorix.objects;

public class Exposition {
  boolean SS;
  boolean SE;
  boolean SO;
  boolean SW;
  boolean NW;
  boolean WW;
  boolean EE;
  boolean OO;
  boolean NN;
  boolean NE;
  boolean NO;
  
  
  public boolean isSS() {
    return SS;
  }
  public boolean isSE() {
    return SE;
  }
  public boolean isSO() {
    return SO;
  }
  public boolean isSW() {
    return SW;
  }
  public boolean isNW() {
    return NW;
  }
  public boolean isEE() {
    return EE;
  }
  public boolean isOO() {
    return OO;
  }
  public boolean isWW() {
    return WW;
  }
  public boolean isNN() {
    return NN;
  }
  public boolean isNE() {
    return NE;
  }
  public boolean isNO() {
    return NO;
  }
  
  /**
   * The pairs NE/NO, EE/OO and SE/SO each emit one tag using the O code, so setting both flags of
   * a pair still gives one tag. Tags follow the fixed order NN, NO, NW, OO, SO, SS, SW, WW. For
   * example, SS and NE set give the NO tag, then the SS tag. With no flag set the result is an
   * empty string.
   */
  public String getImageDescription() {
    String result = "";
    if(isNN()) result = result.concat(createDescription("NN"));
    if(isNE() || isNO()) result = result.concat(createDescription("NO"));
    if(isNW()) result = result.concat(createDescription("NW"));
    if(isEE() || isOO()) result = result.concat(createDescription("OO"));
    if(isSE() || isSO()) result = result.concat(createDescription("SO"));
    if(isSS()) result = result.concat(createDescription("SS"));
    if(isSW()) result = result.concat(createDescription("SW"));
    if(isWW()) result = result.concat(createDescription("WW"));
    return result;
  }

  /**
   * Builds one img tag for the given direction code, and every tag gets the same absolute-position
   * style.
   */
  private String createDescription(String orienation) {
    return "<img src=\"file:///android_asset/exposition_star_"+orienation+".gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />";
  }
  
  
}
