package de.mirorix.navigation;

import android.content.Intent;
import android.os.Bundle;

import de.mirorix.objects.TreeType;

/** Bundle for activity navigation. */
public class NavigationBundle {
  
  /**
   * All keys share this prefix, which also serves as the key of the nested bundle in the intent.
   */
  private static final String BUNDLE_INTENT_KEY = "de.mirorix.navigation";
  private static final String BUNDLE_HEADERTEXT = BUNDLE_INTENT_KEY + ".headertext";
  private static final String BUNDLE_TREETYPE = BUNDLE_INTENT_KEY + ".treetype";
  private static final String BUNDLE_TOPICURL = BUNDLE_INTENT_KEY + ".topicurl";
  private static final String BUNDLE_OBJECTID = BUNDLE_INTENT_KEY + ".objectid";
  private static final String BUNDLE_ACTIVITY_MODE = BUNDLE_INTENT_KEY + ".activitymode";
  private static final String BUNDLE_TREEPOSITIONS = BUNDLE_INTENT_KEY + ".treepositions";
  private static final String BUNDLE_URL = BUNDLE_INTENT_KEY + ".url";
  
  private String headerText;
  private TreeType treeType;
  private String topicUrl;
  private String objectId;
  private int activityMode;
  private int[] treePositions;
  private String url;
  
  /**
   * Create a new navigation bundle.
   *
   * @param headerText the header text
   * @param treeType the currently active tree type
   * @param topicUrl the url to the current topic
   * @param treePositions the tree positions
   * @param activityMode the activity mode id
   * @param url the current url
   * @param objectId the object id
   * @return the new navigation bundle
   */
  public static NavigationBundle createNavigationBundle(final String headerText,
      final TreeType treeType, final String topicUrl, final int[] treePositions,
      final int activityMode, final String url, String objectId) {
    // Values pass through a Bundle so construction and intent extraction share one constructor.
    final Bundle bundle = new Bundle();
    bundle.putString(BUNDLE_HEADERTEXT, headerText);
    bundle.putString(BUNDLE_OBJECTID, objectId);
    // treeType must not be null here or in bindToIntent; the constructor rebuilds it with valueOf.
    bundle.putString(BUNDLE_TREETYPE, treeType.name());
    bundle.putString(BUNDLE_TOPICURL, topicUrl);
    bundle.putInt(BUNDLE_ACTIVITY_MODE, activityMode);
    bundle.putIntArray(BUNDLE_TREEPOSITIONS, treePositions);
    bundle.putString(BUNDLE_URL, url);
    return new NavigationBundle(bundle);
  }
  
  private NavigationBundle(final Bundle bundle) {
    this.headerText = bundle.getString(BUNDLE_HEADERTEXT);
    this.treeType = TreeType.valueOf(bundle.getString(BUNDLE_TREETYPE));
    this.topicUrl = bundle.getString(BUNDLE_TOPICURL);
    this.objectId = bundle.getString(BUNDLE_OBJECTID);
    this.activityMode = bundle.getInt(BUNDLE_ACTIVITY_MODE);
    this.treePositions = bundle.getIntArray(BUNDLE_TREEPOSITIONS);
    this.url = bundle.getString(BUNDLE_URL);
  }
  
  /**
   * Extract a navigation bundle from an Intent instance. The extracted bundle is used for creating
   * a new NavigationBundle instance.
   *
   * @param intent the Intent instance
   * @return the new navigation bundle
   */
  public NavigationBundle extractFromIntent(final Intent intent) {
    // Throws if the intent carries no bundle under the key, since the constructor reads the tree
    // type from it.
    return new NavigationBundle(intent.getBundleExtra(BUNDLE_INTENT_KEY));
  }
  
  /**
   * Extract the values from the instance and write them into an Intent instance.
   *
   * @param intent the Intent instance
   */
  public void bindToIntent(final Intent intent) {
    final Bundle bundle = new Bundle();
    bundle.putString(BUNDLE_HEADERTEXT, headerText);
    bundle.putString(BUNDLE_OBJECTID, objectId);
    bundle.putString(BUNDLE_TREETYPE, treeType.name());
    bundle.putString(BUNDLE_TOPICURL, topicUrl);
    bundle.putInt(BUNDLE_ACTIVITY_MODE, activityMode);
    bundle.putIntArray(BUNDLE_TREEPOSITIONS, treePositions);
    bundle.putString(BUNDLE_URL, url);
    intent.putExtra(BUNDLE_INTENT_KEY, bundle);
  }
}
