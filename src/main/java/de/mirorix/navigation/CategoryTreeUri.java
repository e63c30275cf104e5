/*
 * Maps a category-tree link for one tree type onto the shortcut screen at that type's root.
 * ShortcutUri builds the intent, and this class adds any source ids from the link and, for
 * conditions, a preselected date tab.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.objects.TreeType;
import de.mirorix.utils.DetailListPreselectedTab;

import java.util.Locale;

/** Navigation uri class that redirects to the shortcuts with category root items. */
public final class CategoryTreeUri extends NavigationUri {
  
  private TreeType mTreeType;
  
  /**
   * Constructor.
   *
   * @param treeType tree type
   */
  public CategoryTreeUri(TreeType treeType) {
    super("menu://" + (treeType == TreeType.POI
        ? "categories"
        : treeType.name().toLowerCase(Locale.GERMAN) + "s"));
    
    mTreeType = treeType;
  }
  
  @Override
  public boolean canHandleUri(final String uri) {
    // Links containing "?sort" are rejected here even when the base check accepts them.
    return super.canHandleUri(uri) && !uri.contains("?sort");
  }
  
  @Override
  public Intent createIntent(final Context contextFrom, final String headerText, final String uri) {
    final ShortcutUri shortcutUri = new ShortcutUri(mTreeType);
    // The shortcut link always points at entry 0 of the root of this tree type.
    final Intent intent = shortcutUri.createIntent(
        contextFrom, headerText, "shortcut://" + mTreeType.name().toLowerCase(Locale.GERMAN)
            + "/0/root");
    
    final String[] sourceIds = UriParser.parseSourceIds(uri);
    if (sourceIds != null) {
      intent.putExtra("source_ids", sourceIds);
    }
    if (mTreeType == TreeType.CONDITION) {
      intent.putExtra("startTabKey", DetailListPreselectedTab.DATE.name());
    }
    return intent;
  }
}
