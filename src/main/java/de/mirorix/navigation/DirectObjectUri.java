package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.utils.Log;

/** Navigation URI for direct links. */
public final class DirectObjectUri extends NavigationUri {
  
  /**
   * Constructor.
   *
   * @param linkName type of link to handle
   */
  public DirectObjectUri(String linkName) {
    super("menu://" + linkName + "/");
  }
  
  @Override
  public Intent createIntent(final Context contextFrom, final String headerText,
      final String uri) {
    
    String myUri = uri;
    // The trailing slash is dropped first so the id is taken from the last non-empty segment.
    if (myUri.endsWith("/")) {
      myUri = myUri.substring(0, myUri.length() - 1);
    }
    
    final Intent intent = new Intent(contextFrom, DetailsTabActivity.class);
    
    final String objectId = myUri.substring(myUri.lastIndexOf("/") + 1);
    final String objectType = myUri.replace("menu://", "").replace("/" + objectId, "");
    intent.putExtra("objectType", objectType);
    intent.putExtra("objectId", objectId);
    
    Log.e(DirectObjectUri.class, "Direct link " + myUri + ": objectId=" + objectId + " objectType="
        + objectType);
    return intent;
  }
}
