/*
 * Turns a flat string array of navigation entries into a menu tree, and routes URI strings to
 * intents through one shared UriContainer. The array holds triples of strings. getNavigationMenu
 * builds one NavigationItem per triple and links them depth-first, using each menu's expected
 * child count. It then prunes the tree and translates its standard titles. canHandleUri and
 * getIntentFromUri both delegate to the single static container, which is built once when the
 * class loads.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.utils.LanguageUtils;
import de.mirorix.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Class for helper methods and attributes about NavigationItems. Should be
 * static.
 * 
 */
public class NavigationItemsHelper {
	
	/**
	 * Shared by every static method here; its registration order decides which handler wins when
	 * several could match.
	 */
	private static  UriContainer uris = new UriContainer();
	
	/**
	 * Checks whether this Uri matches any known Uri-Pattern
	 */
	public static boolean canHandleUri(String uri) {
		return uris.canHandleUri(uri);
	}

	public static Intent getIntentFromUri(Context contextFrom, String uri, String newTitle) {
		Log.e(NavigationItemsHelper.class, "Getting intent for uri " + uri);
		return uris.getIntent(contextFrom, newTitle, uri);
	}

	public static String getNavigationUri(String[] addNavItems, String requested) {
		String result = null;
		// Starts at 1 and steps by 3, so only the second element of each triple is read as a URI;
		// for six elements it checks indexes 1 and 4. Returns the first decoded entry that begins
		// with the requested prefix, or null.
		for (int i = 1; i < addNavItems.length; i += 3) {
			try {
				result = URLDecoder.decode(addNavItems[i], "utf-8");
				if(result.startsWith(requested)) {
					return result;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public static NavigationItem getNavigationMenu(Context context, String[] addNavItems) {
		NavigationItem[] items = createNavigationItems(addNavItems);

		// The root expects as many children as there are items; appendChildren stops earlier once
		// the items run out.
		NavigationItem mainMenu = NavigationItem.createMenu(items.length);
		appendChildren(mainMenu, items, 0);
		
		mainMenu.removeInvalidEntries();
		
		mainMenu.removeEmptyMenus();
		
		mainMenu.removeSingleSubmenus();
		
		LanguageUtils languageUtils = new LanguageUtils(context);
		mainMenu.translateStandardTitles(languageUtils);

		return mainMenu;
	}

	private static NavigationItem[] createNavigationItems(String[] navItems) {
		ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();

		// Assumes the length is a multiple of three; a trailing partial triple throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i < navItems.length; i += 3) {
			NavigationItem item = new NavigationItem(navItems[i], navItems[i+1], navItems[i+2]);
			items.add(item);
		}

		return items.toArray(new NavigationItem[items.size()]);
	}

	/**
	 * Consumes items in pre-order: a child is taken at pos and its own children follow directly
	 * after it. Returns the index of the first unconsumed item. Example: items [M expecting 1, A,
	 * B] under a root expecting 3. The root takes M at 0, M takes A at 1, and A is no menu, so 2
	 * comes back. The root takes B at 2, then stops because pos 3 is past the end.
	 */
	private static int appendChildren(NavigationItem parent, NavigationItem[] items, int itemsPos) {
		int pos = itemsPos; //position for next child, continous list
		if(parent.isMenu()) {
			int children = parent.getExpectedSize();
			for(int i = 0; i < children; i++) {
				if(pos >= items.length) {
					break;
				}
				NavigationItem child = items[pos];
				parent.addNavigationItem(child);
				pos = appendChildren(child, items, pos + 1);
			}
		}
		return pos;
	}

	/**
	 * Interface for callbacks when the user clicks a certain NavigationItem
	 * 
	 */
	public interface NavigationItemClickListener {
		/**
		 * 
		 * @param item
		 *            the clicked item
		 */
		void onNavigationItemClicked(NavigationItem item);
	}
}
