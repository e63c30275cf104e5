package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Navigation to the market. */
public final class MarketUri extends NavigationUri {
  
  /**
   * Constructor.
   */
  public MarketUri() {
    super("market://");
  }
  
  @Override
  public Intent createIntent(final Context contextFrom, final String headerText, final String uri) {
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    // The context and header text are ignored, and no target class is set.
    intent.setData(Uri.parse(uri));
    return intent;
  }
}
