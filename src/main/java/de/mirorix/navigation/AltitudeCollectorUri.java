/*
 * Turns an altitude-collector link into an intent for the ascents and descents list, passing the
 * header text and a sum parsed from the link's last path segment.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.AltitudeCollectorActivity;

/** Handles navigation links for the ascends & descends list. */
public class AltitudeCollectorUri extends NavigationUri {
  
  /**
   * Constructor.
   */
  public AltitudeCollectorUri() {
    super("menu://altitudeCollector");
  }
  
  @Override
  public Intent createIntent(final Context contextFrom, final String headerText,
      final String uri) {
    // The text after the last slash must be an integer, so ".../1250" gives 1250; a non-numeric
    // tail throws NumberFormatException.
    final int altitudeSum = Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1));
    
    final Intent intent = new Intent(contextFrom, AltitudeCollectorActivity.class);
    intent.putExtra("headerKey", headerText);
    intent.putExtra("altitudeSum", altitudeSum);
    return intent;
  }
}
