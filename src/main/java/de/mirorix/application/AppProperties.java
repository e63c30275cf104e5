/*
 * Central static access to per-app configuration: feature switches, layout options and integer
 * modes read from resources through the inherited PropertyLoader accessors and kept in static
 * boxed fields, where null means not yet read. Other answers come from the navigation menu, built
 * once from the navigationItems string array, which the has/get helpers search by URI or title.
 * The API, offline and map settings objects are likewise created on first request and then shared.
 * Apart from a failed testing-server lookup, nothing resets these caches, so values stay fixed for
 * the life of the process after first use.
 */
package de.mirorix.application;

import android.content.res.Resources;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.navigation.NavigationItemsHelper;

public class AppProperties extends PropertyLoader {

	/**
	 * Each boxed field stays null until its getter first reads the resource, then holds that value
	 * for all later calls.
	 */
	private static Boolean includeRegionFilter = null;
	private static Boolean includeWhatWhereFilter = null;
	private static Boolean includeAdMob = null;
	private static Boolean includeAudioGuide = null;
	private static Boolean includeVideoGuide = null;
	private static Boolean alternatingMenuList = null;
	private static Boolean seasonalBackgroundImage = null;
	private static Boolean useBlackInfoButton = null;
	private static Boolean showInfoButton = null;
	private static Boolean alignBackgroundImageOnTop = null;
	private static Boolean alignSubmenuBackgroundImageOnTop = null;
	private static Boolean alignSplashBackgroundImageOnTop = null;
	private static Boolean showOutdooractiveFooter = null;
	private static Boolean showSplashOutdooractiveFooter = null;
	private static Boolean enableTracing = null;
	private static Boolean enableWeather = null;
	private static Boolean includeNavigation = null;
	private static Boolean shareWithFriends = null;
	private static Boolean canCreateConditions = null;
	private static Boolean canCreateTours = null;
	private static Boolean extendedPdfLayoutOptions = null;
	private static Boolean callDelegateAfterAsynchronousUpdates = null;
	private static Boolean startMapAtUserPosition = null;
	private static Boolean supportsOepnv = null;
	private static Boolean supportsTwitter = null;
	private static Boolean supportsFacebook = null;
	private static Boolean hasIntroMessage = null;

	private static Integer regionTreeMode = null;
	private static Integer objectListPreselectedItem = null;
	private static Boolean showAllObjectsOptionInLists = null;

	/**
	 * Root navigation item, built on the first call to getNavigationMenu and queried by every
	 * menu-based helper below.
	 */
	private static NavigationItem navigationMenu = null;

	private static OfflineSettings offlineSettings = null;
	private static MapLayerSettings mapLayerSettings = null;

	private static ApiSettings apiSettings = null;

	// Flag to avoid performing parsing of Server-Configuration more than once
	private static boolean serverConfigInitialized = false;
	/**
	 * Text after the TestingServer prefix of the matching navigation URI, or null when no such
	 * item exists.
	 */
	private static String testingServerData = null;

	public static final String ACTIVITY_MODE_KEY = "ACTIVITY_MODE";
	public static final String FORCE_REFRESH_KEY = "FORCE_REFRESH";

	public static final int NEW_CONDITION_REQUEST = 432;
	public static final int SHOW_DETAILS_REQUEST = 433;
	public static final int NEW_COMMENT_REQUEST = 434;

	public static boolean showAllObjectsOptionInLists() {
		if (showAllObjectsOptionInLists == null) {
			showAllObjectsOptionInLists = getBoolean(R.bool.show_all_objects_option_in_lists);
		}
		return showAllObjectsOptionInLists;
	}

	/**
	 * Created lazily and returned through its interface type, so callers see only the three
	 * offline switches.
	 */
	public static IOfflineSettings getOfflineSettings() {
		if (offlineSettings == null) {
			offlineSettings = new OfflineSettings();
		}
		return offlineSettings;
	}

	public static IMapLayerSettings getMapSettings() {
		if (mapLayerSettings == null) {
			mapLayerSettings = new MapLayerSettings();
		}
		return mapLayerSettings;
	}

	/**
	 * The one shared instance; WebUtils.appendLangAndKey reads the key and language from it.
	 */
	public static ApiSettings getApiSettings() {
		if (apiSettings == null) {
			apiSettings = new ApiSettings();
		}
		return apiSettings;
	}

	public static boolean seasonalBackgroundImage() {
		if (seasonalBackgroundImage == null) {
			seasonalBackgroundImage = getBoolean(R.bool.seasonal_background_image);
		}
		return seasonalBackgroundImage;
	}

	public static int getMenuBackground(int listPosition) {
		// Alternation is switched on only when the even and odd table colors differ, decided once
		// on the first call.
		if (alternatingMenuList == null) {
			int evenColor = getResources().getColor(R.color.table_alternating_color);
			int oddColor = getResources().getColor(R.color.table_color);
			alternatingMenuList = evenColor != oddColor;
		}
		// Returns a selector resource id, not a color: with alternation on, position 4 gets
		// list_background_selector and position 3 list_alternating_background_selector; with it
		// off every position gets list_background_selector.
		return alternatingMenuList ? (listPosition % 2 == 0 ? R.color.list_background_selector : R.color.list_alternating_background_selector) : R.color.list_background_selector;
	}

	public static boolean includeRegionFilter() {
		if (includeRegionFilter == null) {
			includeRegionFilter = getBoolean(R.bool.include_regionfilter);
		}
		return includeRegionFilter;
	}

	public static boolean includeWhatWhereFilter() {
		if (includeWhatWhereFilter == null) {
			includeWhatWhereFilter = getBoolean(R.bool.include_whatwherefilter);
		}
		return includeWhatWhereFilter;
	}

	public static boolean includeAdMob() {
		if (includeAdMob == null) {
			includeAdMob = getBoolean(R.bool.include_admob);
		}
		return includeAdMob;
	}

	public static boolean includeAudioGuide() {
		if (includeAudioGuide == null) {
			includeAudioGuide = getBoolean(R.bool.include_audioguide);
		}
		return includeAudioGuide;
	}

	public static boolean includeVideoGuide() {
		if (includeVideoGuide == null) {
			includeVideoGuide = getBoolean(R.bool.include_videoguide);
		}
		return includeVideoGuide;
	}

	public static boolean startMapAtUserPosition() {
		if (startMapAtUserPosition == null) {
			startMapAtUserPosition = getBoolean(R.bool.start_map_at_user_position);
		}
		return startMapAtUserPosition;
	}

	/** @return true if the app contains Twitter support */
	public static boolean supportsTwitter() {
		if (supportsTwitter == null) {
			String consumerKey;
			String secretKey;
			try {
				consumerKey = getString(R.string.twitter_consumer_key);
				secretKey = getString(R.string.twitter_secret_key);
				// Both keys must be non-empty; a missing resource is caught below and cached as
				// false, so the lookup is not retried.
				supportsTwitter = consumerKey.length() > 0 && secretKey.length() > 0;
			} catch (android.content.res.Resources.NotFoundException e) {
				supportsTwitter = false;
				e.printStackTrace();
			}
		}
		return supportsTwitter.booleanValue();
	}

	/** @return true if the app contains Facebook support */
	public static boolean supportsFacebook() {
		if (supportsFacebook == null) {
			try {
				String facebookId = getString(R.string.facebook_id);
				// A non-empty facebook_id enables support; as with Twitter, a missing resource is
				// cached as false.
				supportsFacebook = facebookId.length() > 0;
			} catch (android.content.res.Resources.NotFoundException e) {
				supportsFacebook = false;
				e.printStackTrace();
			}
		}
		return supportsFacebook.booleanValue();
	}

	public static boolean supportsRouteGuidance() {
		// Unlike the other menu checks, this one matches an item by its title rather than its URI.
		return getNavigationMenu().getNavigationItemByTitle("A B Route Guide") != null;
	}

	public static boolean supportsOepnv() {
		if (supportsOepnv == null) {
			String tourPlannerNetworkSelectors = getString(R.string.tour_planner_network_selectors);
			// Plain substring test, so a selector list such as 'CAR,OEPNV' counts.
			supportsOepnv = tourPlannerNetworkSelectors.contains("OEPNV");
		}
		return supportsOepnv;
	}

	public static boolean hasTrackRecorder() {
		// Each has check searches the cached menu on every call; only the menu itself is cached,
		// not these answers.
		boolean hasTrackRecorder = getNavigationMenu().getNavigationItemByUri("menu://trackRecorder") != null;
		return hasTrackRecorder;
	}

	public static boolean hasCommunity() {
		return getNavigationMenu().getNavigationItemByUri("menu://community") != null;
	}

	public static boolean hasConditions() {
		return getNavigationMenu().getNavigationItemByUri("menu://conditions") != null;
	}

	public static boolean hasShortcomingsDetective() {
		return getNavigationMenu().getNavigationItemByUri("menu://signErrorReport") != null;
	}

	public static String getShortcomingsDetectiveTitle() {
		// The lookup result is dereferenced directly, so call hasShortcomingsDetective first;
		// without that item this throws a NullPointerException.
		return getNavigationMenu().getNavigationItemByUri("menu://signErrorReport").getTitle();
	}

	public static String getTourPlanningTitle() {
		return getNavigationMenu().getNavigationItemByUri("menu://tourPlanner").getTitle();
	}

	public static boolean hasAltitudeCollector() {
		return getNavigationMenu().getAllNavigationItemsStartingWithUri("menu://altitudeCollector").size() > 0;
	}

	public static String getAltitudeCollectorSubject() {
		String returnValue = getString(R.string.altitude_collector_subject);
		// A null or whitespace-only subject falls back to the title of the first matching altitude
		// collector item, which must then exist or get(0) fails.
		if (returnValue == null || returnValue.trim().equals("")) {
			returnValue = ((NavigationItem) getNavigationMenu().getAllNavigationItemsStartingWithUri("menu://altitudeCollector").get(0)).getTitle();
		}
		return returnValue;
	}

	public static String getContentCollectorSubject() {
		String returnValue = getString(R.string.content_collector_subject);
		if (returnValue == null || returnValue.trim().equals("")) {
			returnValue = ((NavigationItem) AppProperties.getNavigationMenu().getAllNavigationItemsStartingWithUri("menu://collector").get(0)).getTitle();
		}
		return returnValue;
	}

	/**
	 * @return the complete navigation menu for this app
	 */
	public static NavigationItem getNavigationMenu() {
		if (navigationMenu == null) {
			// The navigationItems resource holds the item definitions; NavigationItemsHelper turns
			// them into the menu object returned here, once per process.
			String[] addNavItems = getResources().getStringArray(R.array.navigationItems);
			navigationMenu = NavigationItemsHelper.getNavigationMenu(MyApplication.getAppContext(), addNavItems);
		}
		return navigationMenu;
	}

	/**
	 * This method returns the additional data for a server. It is used only if a server configuration exists as navigation item.
	 * 
	 * @return the additional data for a server.
	 */
	public static String getTestingServerData() {
		if (!serverConfigInitialized) {
			try {
				// Marked initialized before the lookup, so finding no matching item caches null
				// for good; only a NotFoundException resets the flag so the next call tries again.
				serverConfigInitialized = true;
				final String SERVER_CONF_KEY = "config://TestingServer/";
				String serverConf = NavigationItemsHelper.getNavigationUri(getResources().getStringArray(R.array.navigationItems), SERVER_CONF_KEY);
				if (serverConf != null) {
					testingServerData = serverConf.replace(SERVER_CONF_KEY, "");
				}
			} catch (android.content.res.Resources.NotFoundException e) {
				serverConfigInitialized = false;
				testingServerData = null;
				e.printStackTrace();
			}
		}
		return testingServerData;
	}

	public static boolean enableTracing() {
		if (enableTracing == null) {
			enableTracing = getBoolean(R.bool.enable_tracing);
		}
		return enableTracing;
	}

	public static boolean weatherEnabled() {
		if (enableWeather == null) {
			enableWeather = getBoolean(R.bool.enable_weather);
		}
		// Weather needs both the resource flag and testing server data, so it stays off when no
		// TestingServer item is configured.
		return enableWeather && getTestingServerData() != null;
	}

	public static boolean includeNavigation() {
		if (includeNavigation == null) {
			includeNavigation = getBoolean(R.bool.include_navigation);
		}
		return includeNavigation;
	}

	public static boolean shareWithFriends() {
		if (shareWithFriends == null) {
			shareWithFriends = getBoolean(R.bool.community_enable_share_with_friends);
		}
		return shareWithFriends;
	}

	public static boolean canCreateConditions() {
		if (canCreateConditions == null) {
			canCreateConditions = getBoolean(R.bool.community_can_create_current_conditions);
		}
		// Creating conditions also requires both the community and conditions menu items; those
		// two checks search the menu on every call and are not cached.
		return hasCommunity() && hasConditions() && canCreateConditions;
	}

	public static boolean canCreateTours() {
		if (canCreateTours == null) {
			canCreateTours = getBoolean(R.bool.community_can_create_tours);
		}
		// Tour creation additionally requires a community menu item.
		return hasCommunity() && canCreateTours;
	}

	public static boolean extendedPdfLayoutOptions() {
		if (extendedPdfLayoutOptions == null) {
			extendedPdfLayoutOptions = getBoolean(R.bool.community_pdf_extended_layout_options);
		}
		return extendedPdfLayoutOptions;
	}

	public static boolean callDelegateAfterAsynchronousUpdates() {
		if (callDelegateAfterAsynchronousUpdates == null) {
			callDelegateAfterAsynchronousUpdates = getBoolean(R.bool.call_delegate_after_asynchronous_updates);
		}
		return callDelegateAfterAsynchronousUpdates;
	}

	public static boolean useBlackInfoButton() {
		if (useBlackInfoButton == null) {
			useBlackInfoButton = getBoolean(R.bool.use_black_info_button);
		}
		// The black variant applies only while the info button is shown at all.
		return showInfoButton() && useBlackInfoButton;
	}

	public static boolean showInfoButton() {
		if (showInfoButton == null) {
			// Stored inverted: the resource says whether to hide the button.
			showInfoButton = !getBoolean(R.bool.hide_info_button);
		}
		return showInfoButton;
	}

	public static boolean alignBackgroundImageOnTop() {
		if (alignBackgroundImageOnTop == null) {
			alignBackgroundImageOnTop = getBoolean(R.bool.align_background_image_on_top);
		}
		return alignBackgroundImageOnTop;
	}

	public static boolean alignSubmenuBackgroundImageOnTop() {
		if (alignSubmenuBackgroundImageOnTop == null) {
			alignSubmenuBackgroundImageOnTop = getBoolean(R.bool.submenu_align_background_image_on_top);
		}
		return alignSubmenuBackgroundImageOnTop;
	}

	public static boolean alignSplashBackgroundImageOnTop() {
		if (alignSplashBackgroundImageOnTop == null) {
			alignSplashBackgroundImageOnTop = getBoolean(R.bool.splash_align_background_image_on_top);
		}
		return alignSplashBackgroundImageOnTop;
	}

	public static boolean showOutdooractiveFooter() {
		if (showOutdooractiveFooter == null) {
			showOutdooractiveFooter = getBoolean(R.bool.show_outdooractive_footer);
		}
		return showOutdooractiveFooter;
	}

	public static boolean showSplashOutdooractiveFooter() {
		if (showSplashOutdooractiveFooter == null) {
			showSplashOutdooractiveFooter = getBoolean(R.bool.splash_show_outdooractive_footer);
		}
		return showSplashOutdooractiveFooter;
	}

	public static int getRegionTreeMode() {
		if (regionTreeMode == null) {
			regionTreeMode = getInteger(R.integer.region_tree, 1);
		}
		return regionTreeMode;
	}

	public static int getObjectListPreselectedItem() {
		if (objectListPreselectedItem == null) {
			objectListPreselectedItem = getInteger(R.integer.object_list_preselected_item, 0);
		}
		return objectListPreselectedItem;
	}

	public static boolean hasIntroMessage() {
		if (hasIntroMessage == null) {
			try {
				String appStartMessage = getString(R.string.app_start_message);
				// Any non-empty start message counts; a missing resource is caught and cached as
				// false.
				hasIntroMessage = appStartMessage != null && appStartMessage.length() > 0;
			} catch (android.content.res.Resources.NotFoundException e) {
				hasIntroMessage = false;
				e.printStackTrace();
			}			
		}
		return hasIntroMessage.booleanValue();
	}

}
