/*
 * Builds a content-collector intent from a link whose last segment is an object count. The segment
 * before the count is a category id or, when a tree-type segment precedes it, an object id. The
 * code loads the category tree for the chosen type, packs the resolved category into a
 * SetDefinition, and returns null when nothing is found.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.ContentCollectorActivity;
import de.mirorix.api.OAApiV2;
import de.mirorix.bundles.SetDefinition;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

/** Opens a content collector activity. */
public class ContentCollectorUri extends NavigationUri {

  /**
   * Constructor.
   */
  public ContentCollectorUri() {
    super("menu://collector");
  }

  @Override
  // CHECKSTYLE.OFF: CyclomaticComplexity
  public Intent createIntent(final Context contextFrom, final String headerText,
      final String uri) {
    final int objectsCount = Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1));
    final String catId1 = uri.substring(0, uri.lastIndexOf('/'));
    final String catId2 = catId1.substring(catId1.lastIndexOf('/') + 1);

    final String objectContext1 = uri.replace("menu://collector/", "");
    final String objectContext2 = objectContext1.substring(0, objectContext1.lastIndexOf('/'));
    final String objectContext3;
    if (objectContext2.indexOf('/') > -1) {
      objectContext3 = objectContext2.substring(0, objectContext2.lastIndexOf('/'));
    } else {
      objectContext3 = "";
    }

    final boolean hasObjects = !objectContext3.equals("");
    // Get the object tree/category items.
    final TreeType treeType;
    if (hasObjects) {
      treeType = TreeType.getByName(objectContext3);
    } else {
      treeType = TreeType.POI;
    }

    CategoryItem categoryTree = OAApiV2.instance(contextFrom)
        .getCategoryTree(contextFrom, treeType);
    // Only without a tree segment is the id looked up inside the tree. With one, the tree root
    // supplies the category id and catId2 becomes the object id.
    if (!hasObjects) {
      if (categoryTree != null) {
        categoryTree = categoryTree.findById(catId2);
      } else {
        categoryTree = null;
      }
    }

    final Intent intent;
    if (categoryTree != null) {
      // Create intent with a SetDefinition bundle.
      final SetDefinition setDefinition = new SetDefinition(headerText, treeType);
      setDefinition.setCategoryIds(categoryTree.getId());
      if (hasObjects) {
        setDefinition.setObjectIds(catId2);
      }
      
      intent = new Intent(contextFrom, ContentCollectorActivity.class);
      intent.putExtra("objectSetDefinition", setDefinition);
      intent.putExtra("objectsCount", objectsCount);
    } else {
      // Reached when the tree could not be loaded or the category id is not in it.
      intent = null;
    }
    return intent;
  }
  // CHECKSTYLE.ON: CyclomaticComplexity
}
