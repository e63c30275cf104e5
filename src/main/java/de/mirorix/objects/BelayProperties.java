/*
 * Collects five yes/no belay features of a route through setters and renders the ones that are set
 * as a localized text list. hasValue tells whether any flag is set, so a caller can skip the
 * output when nothing applies.
 */
package de.mirorix.objects;

import android.content.Context;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public class BelayProperties {

  private boolean mobileSaftyAgent;
  private boolean normalBolt;
  private boolean drillingBolt;
  private boolean sporadicBolt;
  private boolean redirectionRoping;

  public BelayProperties() {

  }

  public void setDrillingBolt(boolean drillingBolt) {
    this.drillingBolt = drillingBolt;
  }

  public void setMobileSafetyAgent(boolean mobileSaftyAgent) {
    this.mobileSaftyAgent = mobileSaftyAgent;
  }

  public void setNormalBolt(boolean normalBolt) {
    this.normalBolt = normalBolt;
  }

  public void setSporadicBolt(boolean sporadicBolt) {
    this.sporadicBolt = sporadicBolt;
  }

  public void setRedirectionRoping(boolean b) {
    this.redirectionRoping = b;
  }

  /**
   * True as soon as one of the five flags is set; a fresh instance returns false because boolean
   * fields start false.
   */
  public boolean hasValue() {
    return drillingBolt || mobileSaftyAgent || normalBolt || sporadicBolt || redirectionRoping;
  }

  /**
   * Builds one "- text<br />" line per set flag, in a fixed order (drilling bolt, mobile safety
   * agent, normal bolt, redirection roping, sporadic bolt) that differs from the setter order.
   * With no flag set it returns an empty string, not null. Example: drillingBolt and sporadicBolt
   * set gives two lines, drilling bolt first.
   */
  public String getPropertyString(Context context) {
    String txt = "";
    if (drillingBolt) {
      txt += "- " + context.getString(R.string.mit_Bohrhaken) + "<br />";
    }
    if (mobileSaftyAgent) {
      txt += "- " + context.getString(R.string.mobile_Sicherungsmittel) + "<br />";
    }
    if (normalBolt) {
      txt += "- " + context.getString(R.string.Normalhaken) + "<br />";
    }
    if (redirectionRoping) {
      txt += "- " + context.getString(R.string.mit_Umlenkungen_zum_Abseilen) + "<br />";
    }
    if (sporadicBolt) {
      txt += "- " + context.getString(R.string.vereinzelt_Bohrhaken) + "<br />";
    }
    return txt;
  }
}
