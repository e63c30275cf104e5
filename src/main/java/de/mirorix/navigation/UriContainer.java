package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.EmergencyCallActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.OfflineSettingsActivity;
import de.mirorix.activities.SkiresortActivity;
import de.mirorix.activities.TourPlanningActivity;
import de.mirorix.activities.WWFilterActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.ar.AugmentedReality;
import de.mirorix.community.CommunityActivity;
import de.mirorix.objects.TreeType;
import de.mirorix.qrcode.QRCodeHelpActivity;
import de.mirorix.tools.AltimeterActivity;
import de.mirorix.tools.CompassActivity;
import de.mirorix.tools.ShortcomingsDetectiveActivity;
import de.mirorix.tools.SlopeAngleActivity;
import de.mirorix.tracking.TrackingTabActivity;

import java.util.ArrayList;

/**
 * Container class for Uris, which handles all known Uris.
 * 
 * 
 */
public class UriContainer {

	/**
	 * The first match wins, so a broad prefix registered early shadows a narrower one registered
	 * later.
	 */
	ArrayList<NavigationUri> mUris;
	
	public UriContainer() {
		mUris = new ArrayList<NavigationUri>();
		addUri(new WebUri("http"));
		addUri(new WebUri("http-nonavigation"));
		addUri(new WebUri("https"));
		addUri(new WebUri("feed"));
		addUri(new WebUri("file"));
		addUri(new WebUri("file-newcontroller"));
		addUri(new MarketUri());
		addUri(new ShortcutUri(TreeType.POI));
		addUri(new ShortcutUri(TreeType.HUT));
		addUri(new ShortcutUri(TreeType.OFFER));
		addUri(new ShortcutUri(TreeType.TOUR));
		addUri(new CategoryTreeUri(TreeType.POI));
		addUri(new CategoryTreeUri(TreeType.HUT));
		addUri(new CategoryTreeUri(TreeType.OFFER));
		addUri(new CategoryTreeUri(TreeType.CONDITION));
		addUri(new CategoryTreeUri(TreeType.TOUR));
		// Object list handlers need a sort query, so URIs without one continue to later handlers.
		addUri(ObjectListUri.createObjectListUri(TreeType.POI));
		addUri(ObjectListUri.createObjectListUri(TreeType.HUT));
		addUri(ObjectListUri.createObjectListUri(TreeType.OFFER));
		addUri(ObjectListUri.createObjectListUri(TreeType.TOUR));
		addUri(ObjectListUri.createObjectListUri(TreeType.SKIRESORT));
		// These use the configured API key as their scheme, read once when the container is built.
		addUri(ObjectListUri.createExternObjectListUri(TreeType.POI));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.HUT));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.OFFER));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.TOUR));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.SKIRESORT));
		addUri(new TopTipUri());
		addUri(new DynamicMenuUri());
		
		addUri(new FavoritesUri("memos"));
		addUri(new FavoritesUri("favourites"));
		addUri(new ContentCollectorUri());
		addUri(new AltitudeCollectorUri());
		addUri(new AToBUri());
		
		add("map", GMapActivity.class);
		add("emergencyCall", EmergencyCallActivity.class);
		add("tourPlanner", TourPlanningActivity.class);
		add("offlineSettings", OfflineSettingsActivity.class);
		add("trackRecorder", TrackingTabActivity.class);
		// This overload also passes a header string resource and a mode number to ActivityUri.
		add("myTracks", de.mirorix.activities.DetailListTabActivity.class, R.string.Meine_Tracks, 13);
		add("qrCodeReader", de.mirorix.qrcode.QRCodeHelpActivity.class);
		add("skiresorts", SkiresortActivity.class, R.string.Skigebiete, -1);
		// These two match only a URI exactly equal to their scheme.
		addUri(SkiResortUri.createSnowReportUri());
		addUri(SkiResortUri.createSkiResortListUri());
		addUri(new FeedbackUri());
		add("signErrorReport", de.mirorix.tools.ShortcomingsDetectiveActivity.class, true);
		add("compass", CompassActivity.class);
		add("altimeter", AltimeterActivity.class);
		add("slopeAngle", SlopeAngleActivity.class);
		add("peakFinder", AugmentedReality.class);
		add("wwFilterTest", WWFilterActivity.class);		
		add("community", CommunityActivity.class);
		
		// Registered last, so they are only reached when nothing earlier matched.
		addUri(new DirectObjectUri("tour"));
		addUri(new DirectObjectUri("poi"));
		addUri(new DirectObjectUri("skiresort"));
	}
	
	/**
	 * Checks whether this Uri matches any known Uri-Pattern
	 */
	public boolean canHandleUri(String uri) {
		// A null uri throws here, because startsWith is called before any null check.
		return uri.startsWith("submenu://") || getMatchingUri(uri) != null ||  uri.startsWith("config://TestingServer");
	}

	public Intent getIntent(Context contextFrom, String title, String uri) {
		NavigationUri matchingUri = getMatchingUri(uri);
		// Returns null when no registered handler matches.
		return matchingUri == null ? null : matchingUri.createIntent(contextFrom, title, uri);
	}

	/**
	 * Scans linearly in registration order and stops at the first handler that accepts.
	 */
	private NavigationUri getMatchingUri(String uri) {
		NavigationUri matchingUri = null;
		for (NavigationUri navigationUri : mUris) {
			if(navigationUri.canHandleUri(uri)) {
				matchingUri = navigationUri;
				break;
			}
		}
		return matchingUri;
	}
	
	private <T> void add(String uri, Class<T> activity) {
		addUri(new ActivityUri<T>(uri, activity));
	}
	private <T> void add(String uri, Class<T> activity, boolean header) {
		addUri(new ActivityUri<T>(uri, activity, header));
	}
	private <T> void add(String scheme, Class<T> activity, int resId, int mode) {
		addUri(new ActivityUri<T>(scheme, activity, resId, mode));
	}
	private void addUri(NavigationUri uri) {
		mUris.add(uri);
	}
}
