/*
 * Opens the detail list tab screen in mode 12 with the header text and the POI tree type.
 * createIntent ignores the link, so the type given to the constructor only shapes the scheme.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.objects.TreeType;

/** Handles navigation links for the favorites. */
public final class FavoritesUri extends NavigationUri {

  /**
   * Constructor.
   *
   * @param type favorite tree type
   */
  public FavoritesUri(String type) {
    super("menu://" + type);
  }

  @Override
  public Intent createIntent(final Context contextFrom, final String headerText,
      final String uri) {
    final Intent intent = new Intent(contextFrom, DetailListTabActivity.class);

    intent.putExtra("ACTIVITY_MODE", 12);
    intent.putExtra("headerText", headerText);
    intent.putExtra("treeType", TreeType.POI.name());

    return intent;
  }
}
