package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

/** Basic uri class that displays a simple activity. */
public final class ActivityUri<T> extends NavigationUri {
  
  private Class<T> mActivity;
  private boolean mPutHeader;
  /**
   * A value of -1 means unset; only ids above -1 are used in createIntent.
   */
  private int mHeaderTextId = -1;
  private int mActivityMode = -1;
  
  /**
   * Constructor.
   *
   * @param scheme the scheme.
   * @param cls activity class.
   */
  public ActivityUri(String scheme, Class<T> cls) {
    super("menu://" + scheme);
    mActivity = cls;
    mPutHeader = false;
  }
  
  /**
   * Constructor.
   *
   * @param scheme the scheme
   * @param cls activity class
   * @param showHeaderTitle show the header title?
   */
  public ActivityUri(String scheme, Class<T> cls, boolean showHeaderTitle) {
    this(scheme, cls);
    mPutHeader = showHeaderTitle;
  }
  
  /**
   * Constructor.
   *
   * @param scheme the scheme
   * @param cls activity class
   * @param data a string resource id set here will be provided as header text
   * @param activityMode this mode will be delivered to the activity
   */
  public ActivityUri(String scheme, Class<T> cls, int data, int activityMode) {
    this(scheme, cls);
    // A header id implies the header is shown, so this constructor always puts it.
    mPutHeader = true;
    mHeaderTextId = data;
    mActivityMode = activityMode;
  }
  
  @Override
  public boolean canHandleUri(final String uri) {
    // Matches only the exact uri, unlike the prefix match in the base class, so trailing segments
    // are not accepted.
    return mScheme.equals(uri);
  }
  
  @Override
  public Intent createIntent(final Context contextFrom, final String headerText, final String uri) {
    final Intent intent = new Intent(contextFrom, mActivity);
    String headerString = headerText;
    // A resource title overrides the header text passed in by the caller.
    if (mHeaderTextId > -1) {
      headerString = contextFrom.getString(mHeaderTextId);
    }
    // Null or empty headers are left out of the intent.
    if (mPutHeader && headerString != null && !headerString.equals("")) {
      intent.putExtra("headerText", headerString);
    }
    if (mActivityMode > -1) {
      intent.putExtra("ACTIVITY_MODE", mActivityMode);
    }
    
    return intent;
  }
}
