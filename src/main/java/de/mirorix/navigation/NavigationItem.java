package de.mirorix.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.LanguageUtils;
import de.mirorix.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/** An item for a navigation menu, which might be a simple navigation item or a sub menu. */
// CHECKSTYLE.OFF: ClassDataAbstractionCoupling
public class NavigationItem implements Parcelable {
  
  /**
   * Static, so it is set for the whole process once any menu gains a top tips item, and never
   * reset.
   */
  private static boolean includeTopTipps = false;
  
  private String mTitle;
  private String mUri;
  private boolean mIsMenu;
  private int mExpectedSize;
  private int mIconResourceId;
  private String mIconUrl;
  /**
   * Stays null for non-menu items; methods check isMenu before touching it, except
   * getNavigationItem and addNavigationItem.
   */
  private ArrayList<NavigationItem> mNavigationItems = null;
  private Drawable mCachedIcon = null;
  
  /**
   * Read order must match writeToParcel exactly.
   */
  private NavigationItem(final Parcel in) {
    mTitle = in.readString();
    mUri = in.readString();
    mExpectedSize = in.readInt();
    mIconResourceId = in.readInt();
    boolean[] arr = new boolean[1];
    in.readBooleanArray(arr);
    mIsMenu = arr[0];
    
    // The icon url and cached drawable are not parcelled, so restored items lose asset icons.
    mNavigationItems = new ArrayList<NavigationItem>();
    in.readTypedList(mNavigationItems, CREATOR);
  }
  
  /**
   * The constructor.
   * 
   * @param title the title
   * @param uri the uri, for menus it must start with "submenu://" and is followed by the expected
   *          size, which might differ from the real size
   */
  public NavigationItem(final String title, final String uri) {
    mNavigationItems = null;
    mTitle = title;
    
    String myUri = null;
    try {
      // The uri is stored decoded; on failure it stays null and the item is not a menu.
      myUri = URLDecoder.decode(uri, "utf-8");
    } catch (UnsupportedEncodingException e) {
      Log.e(NavigationItem.class, "Cant handle navigation uri: " + uri);
    }
    mUri = myUri;
    mIsMenu = mUri != null && mUri.startsWith("submenu://");
    mExpectedSize = mIsMenu ? Integer.parseInt(mUri.substring("submenu://".length())) : 0;
    mIconResourceId = R.color.transparent;
    if (mIsMenu) {
      mNavigationItems = new ArrayList<NavigationItem>();
    }
  }
  
  /**
   * The constructor.
   * 
   * @param title the title
   * @param uri the uri, for menus it must start with "submenu://" and is followed by the expected
   *          size, which might differ from the real size
   * @param iconName the icon name
   */
  public NavigationItem(final String title, final String uri, final String iconName) {
    this(title, uri);
    mIconResourceId = resolveIconResourceId(iconName);
  }
  
  /**
   * The constructor.
   * 
   * @param title the title
   * @param uri the uri, for menus it must start with "submenu://" and is followed by the expected
   *          size, which might differ from the real size
   * @param iconResourceId the icon resource id
   */
  public NavigationItem(final String title, final String uri, final int iconResourceId) {
    this(title, uri);
    mIconResourceId = iconResourceId;
  }
  
  /**
   * Translates standard naviagtionItem titles.
   * 
   * @param languageUtils LanguageUtils
   */
  public void translateStandardTitles(final LanguageUtils languageUtils) {
    mTitle = languageUtils.translate(mTitle);
    for (int i = 0; i < this.size(); i++) {
      NavigationItem item = this.getNavigationItem(i);
      item.translateStandardTitles(languageUtils);
    }
  }
  
  /**
   * Creates an empty menu without title.
   * 
   * @param maximumSize the expected size
   * @return the new menu
   */
  public static NavigationItem createMenu(final int maximumSize) {
    NavigationItem navigationItem =
        new NavigationItem(null, "submenu://" + Integer.toString(maximumSize), null);
    return navigationItem;
  }
  
  public String getTitle() {
    return mTitle;
  }
  
  public String getUri() {
    return mUri;
  }
  
  public int getExpectedSize() {
    return isMenu() ? mExpectedSize : 0;
  }
  
  /** Returns true, if this navigation item has an android icon resource id or an asset icon. */
  public boolean hasIcon() {
    // The transparent color id marks the absence of a resource icon.
    return mIconResourceId != R.color.transparent || hasAssetIcon();
  }
  
  /** Returns the icon resource id. */
  public int getIconResourceId() {
    return mIconResourceId;
  }
  
  /** Returns true, if this navigation item has asset icon. */
  public boolean hasAssetIcon() {
    return mIconUrl != null;
  }
  
  /** Returns the asset icon url. */
  public String getIconUrl() {
    return mIconUrl;
  }
  
  /**
   * Preloads all cachable drawables.
   */
  public void preloadDrawableIcons(final Context context) {
    // Preload top level icon
    getDrawableIcon(context);
    // Recursion reaches every nested menu so all asset drawables are cached up front.
    if (isMenu() && mNavigationItems.size() > 0) {
      // Preload all sub menu level icons
      for (NavigationItem item : mNavigationItems) {
        item.preloadDrawableIcons(context);
      }
    }
  }
  
  /** Returns the cached asset icon drawable, creating it on first use. */
  public Drawable getDrawableIcon(final Context context) {
    if (hasAssetIcon()) {
      if (mCachedIcon == null) {
        mCachedIcon = createDrawableIcon(context);
      }
      return mCachedIcon;
    } else {
      return null;
    }
  }
  
  /** Creates a new drawable instance. */
  private Drawable createDrawableIcon(final Context context) {
    return AssetUtils.createDrawable(context, mIconUrl);
  }
  
  public boolean isMenu() {
    return mIsMenu;
  }
  
  /**
   * Adds the navigationItem to this Menu.
   * 
   * @param navigationItem the item to add
   */
  public void addNavigationItem(final NavigationItem navigationItem) {
    // Throws if the added item has a null uri, and if this item is not a menu.
    if (navigationItem.getUri().equals("menu://toptips")) {
      includeTopTipps = true;
    }
    mNavigationItems.add(navigationItem);
  }
  
  public int size() {
    return isMenu() ? mNavigationItems.size() : 0;
  }
  
  public int indexOfItem(NavigationItem item) {
    return isMenu() ? mNavigationItems.indexOf(item) : -1;
  }
  
  public NavigationItem getNavigationItem(final int position) {
    return mNavigationItems.get(position);
  }
  
  /**
   * Returns the navigation item with the given title or <code>null</code> if not found.
   * 
   * @param title the title of the NavigationItem
   */
  public NavigationItem getNavigationItemByTitle(final String title) {
    if (isMenu()) {
      for (final NavigationItem item : mNavigationItems) {
        if (item.getTitle().equals(title)) {
          return item;
        }
      }
    }
    return null;
  }
  
  public List<NavigationItem> asList() {
    return isMenu() ? mNavigationItems : new ArrayList<NavigationItem>();
  }
  
  /**
   * Get all menu items that start with the given uri.
   * 
   * @param uri The uri prefix.
   * @return all navigation items matching the requirement
   */
  public ArrayList<NavigationItem> getAllNavigationItemsStartingWithUri(final String uri) {
    final ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();
    
    if (isMenu()) {
      // Iterate through all sub menu points.
      for (final NavigationItem navigationItem : mNavigationItems) {
        if (navigationItem.getUri().startsWith(uri)) {
          items.add(navigationItem);
        }
        // Descends into every child, including non-menus, which simply return empty lists.
        for (final NavigationItem item : navigationItem.getAllNavigationItemsStartingWithUri(uri)) {
          items.add(item);
        }
      }
    }
    return items;
  }
  
  /**
   * Remove all menu entries that cannot be handled.
   */
  public void removeInvalidEntries() {
    if (isMenu()) {
      // Iterates backwards so removals do not shift indices still to visit; children are cleaned
      // before their parent is checked.
      for (int i = mNavigationItems.size() - 1; i >= 0; i--) {
        NavigationItem navigationItem = mNavigationItems.get(i);
        navigationItem.removeInvalidEntries();
        
        if (!NavigationItemsHelper.canHandleUri(navigationItem.getUri())) {
          Log.e(NavigationItem.class, "Cant handle navigation uri: " + navigationItem.getUri());
          mNavigationItems.remove(i);
        }
      }
    }
  }
  
  /**
   * Removes menu points that are empty.
   */
  public void removeEmptyMenus() {
    if (isMenu()) {
      // Children are pruned first, so menus left empty by the pruning are removed too.
      for (int i = mNavigationItems.size() - 1; i >= 0; i--) {
        NavigationItem navigationItem = mNavigationItems.get(i);
        navigationItem.removeEmptyMenus();
        
        if (navigationItem.isMenu() && navigationItem.size() == 0) {
          Log.d(NavigationItem.class, "Removed empty menu point: " + navigationItem.getTitle());
          mNavigationItems.remove(i);
        }
      }
    }
  }
  
  /**
   * Daisy chains single submenus.
   */
  public void removeSingleSubmenus() {
    if (isMenu()) {
      for (int i = mNavigationItems.size() - 1; i >= 0; i--) {
        NavigationItem navigationItem = mNavigationItems.get(i);
        navigationItem.removeSingleSubmenus();
        
        // A menu with one entry takes over that entry's uri and menu flag, so a click skips the
        // extra level; the child list stays in place.
        if (navigationItem.size() == 1) {
          Log.d(NavigationItem.class, "Removed single menu point: " + navigationItem.getTitle());
          NavigationItem onlySubmenuPoint = navigationItem.getNavigationItem(0);
          navigationItem.mUri = onlySubmenuPoint.mUri;
          navigationItem.mIsMenu = onlySubmenuPoint.mIsMenu;
        }
      }
    }
  }
  
  /**
   * Returns the navigation item with the given uri or <code>null</code> if not found.
   * 
   * @param uri the uri of the NavigationItem
   */
  public NavigationItem getNavigationItemByUri(final String uri) {
    // Searches the children recursively by prefix, then keeps the exact match; this item itself is
    // never returned.
    List<NavigationItem> items = getAllNavigationItemsStartingWithUri(uri);
    for (NavigationItem item : items) {
      if (item.getUri().equals(uri)) {
        return item;
      }
    }
    return null;
  }
  
  public boolean includesTopTipps() {
    return includeTopTipps;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // Booleans are written as a one-element array, read back the same way in the parcel
    // constructor.
    boolean[] arr = new boolean[1];
    arr[0] = mIsMenu;
    dest.writeString(mTitle);
    dest.writeString(mUri);
    dest.writeInt(mExpectedSize);
    dest.writeInt(mIconResourceId);
    dest.writeBooleanArray(arr);
    dest.writeTypedList(mNavigationItems);
  }
  
  public static final Parcelable.Creator<NavigationItem> CREATOR =
      new Parcelable.Creator<NavigationItem>() {
        
        public NavigationItem createFromParcel(final Parcel in) {
          return new NavigationItem(in);
        }
        
        public NavigationItem[] newArray(final int size) {
          return new NavigationItem[size];
        }
      };
  
  /**
   * Returns the "iconnav_" drawable resource id, or sets the asset icon url if no such drawable
   * exists.
   * 
   * @param iconName the icon file name
   * @return the drawable resource id or the transparent color id
   */
  private int resolveIconResourceId(final String iconName) {
    int currentIconId = R.color.transparent;
    // The last four characters of the name (file extension) are cut off.
    if (iconName != null && iconName.length() > 4) {
      String shortName = iconName.substring(0, iconName.length() - 4);
      int drawableId = MyApplication.getAppContext().getResources().getIdentifier("iconnav_" + shortName, "drawable", MyApplication.getAppContext().getPackageName());
      if (drawableId != 0) {
        currentIconId = drawableId;
      } else {
        currentIconId = R.color.transparent;
        mIconUrl = AssetUtils.getImageUrl(MyApplication.getAppContext(), iconName);
      }
    }
    
    return currentIconId;
  }
  
  /**
   * hashCode is not overridden to match, and a null title or uri throws here.
   */
  public boolean equals(Object object) {
    boolean result = false;
    if (object instanceof NavigationItem) {
      NavigationItem oItem = (NavigationItem) object;
      if (this.getUri().equals(oItem.getUri()) 
          && this.getTitle().equals(oItem.getTitle())
          && this.isMenu() == oItem.isMenu()) {
        result = true;
      }
    }
    return result;
  }
}
// CHECKSTYLE.ON: ClassDataAbstractionCoupling
