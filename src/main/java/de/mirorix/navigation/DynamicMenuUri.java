package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.SubMenuListActivity;
import de.mirorix.objects.TreeType;

/** Used for links to the dynamic menu. Needed for the Startup Navigation func. */
public final class DynamicMenuUri extends NavigationUri {

  /**
   * Constructor.
   */
  public DynamicMenuUri() {
    super("menu://dynamicMenu");
  }

  @Override
  public Intent createIntent(final Context contextFrom, final String headerText,
      final String uri) {
    final Intent intent = new Intent(contextFrom, SubMenuListActivity.class);
    intent.putExtra("headerText", headerText);
    intent.putExtra("treeType", TreeType.POI.name());
    // Mode 16 and the POI tree type are fixed for every dynamic menu link.
    intent.putExtra("ACTIVITY_MODE", 16);
    final String[] sourceIds = UriParser.parseSourceIds(uri);
    if (sourceIds != null) {
      intent.putExtra("source_ids", sourceIds);
    }
    // The remainder after the prefix names the menu; the bare scheme is passed through unchanged.
    intent.putExtra("navigationDynamicMenu", uri.replace("menu://dynamicMenu/", ""));
    return intent;
  }
}
