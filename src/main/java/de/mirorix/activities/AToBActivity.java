package de.mirorix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.fragments.AToBBackendFragment;
import de.mirorix.fragments.AToBMapFragment;
import de.mirorix.fragments.LocationSelectionFragment;
import de.mirorix.maps.MapGeocodingResult;
import de.mirorix.maps.MapRoutingResult;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.routeguidance.GuidanceInput;
import de.mirorix.routeguidance.RouteGuidanceActivity;
import de.mirorix.routing.Routing;

import java.util.ArrayList;

/**
 * A-to-B route planner. The map (AToBMapFragment) takes waypoints by long press, drag and info
 * window tap; the address search (LocationSelectionFragment) is laid over the map on request. The
 * AToBBackendFragment keeps the waypoints, geocodes them and computes the route, which can then be
 * followed in the route guidance.
 * <p>
 * Intent extra: "a_to_b_routingnetwork", the config name of the routing network to use.
 */
public class AToBActivity extends ActionBarActivity implements AToBBackendFragment.AToBRoutingListener,
		LocationSelectionFragment.ILocationSelectionListener {

	private static final String ROUTING_NETWORK_KEY = "a_to_b_routingnetwork";

	private static final int MENU_SEARCH = 1;
	private static final int MENU_GUIDANCE = 2;

	private static final String SEARCH_VISIBLE_KEY = "searchVisible";

	private AToBBackendFragment mBackend;
	private AToBMapFragment mMapFragment;
	private View mSearchContainer;
	private TextView mWaypointsTextView;

	/** Set once the map can take markers; until then the backend's results wait for the refresh. */
	private boolean mMapReady;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Routing.setSelectedRoutingNetwork(getIntent().getStringExtra(ROUTING_NETWORK_KEY));

		// The list of waypoints above the map, and the address search over the map. The ids are
		// fixed so that the fragments find their containers again after a recreation.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		mWaypointsTextView = new TextView(this);
		mWaypointsTextView.setPadding(10, 5, 10, 5);
		mWaypointsTextView.setVisibility(View.GONE);
		root.addView(mWaypointsTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		FrameLayout content = new FrameLayout(this);
		FrameLayout mapContainer = new FrameLayout(this);
		mapContainer.setId(R.id.fragment_container);
		content.addView(mapContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mSearchContainer = new FrameLayout(this);
		mSearchContainer.setId(R.id.location_selection_fragment_container);
		content.addView(mSearchContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);
		setActionBarTitle(R.string.A_nach_B);

		if (savedInstanceState == null) {
			mBackend = new AToBBackendFragment();
			mMapFragment = new AToBMapFragment();
			addFragment(mBackend);
			setAsFirstFragment(mMapFragment);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.location_selection_fragment_container,
							LocationSelectionFragment.newInstance(MenuLayoutType.getMenuLayoutType() == MenuLayoutType.ICONGRIDADAC))
					.commit();
			showSearch(false);
		} else {
			// restored by the fragment manager
			mBackend = getFragment(AToBBackendFragment.class);
			mMapFragment = getFragment(AToBMapFragment.class);
			showSearch(savedInstanceState.getBoolean(SEARCH_VISIBLE_KEY));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the backend is retained, so a calculation may still be running
		showProgress(mBackend.isInProgress());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(SEARCH_VISIBLE_KEY, mSearchContainer.getVisibility() == View.VISIBLE);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.Suche).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_GUIDANCE, Menu.NONE, R.string.Wegbeschreibung).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// guidance needs a computed route
		menu.findItem(MENU_GUIDANCE).setVisible(mBackend.getRoutingResult() != null);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == MENU_SEARCH) {
			showSearch(true);
		} else if (item.getItemId() == MENU_GUIDANCE) {
			Intent intent = new Intent(this, RouteGuidanceActivity.class);
			intent.putExtra(GuidanceInput.GUIDANCE_INPUT_KEY, GuidanceInput.createBundle(mBackend.getRoutingResult()));
			startActivity(intent);
		} else if (isHomeMenu(item) && mSearchContainer.getVisibility() == View.VISIBLE) {
			showSearch(false);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// back first closes the address search
		if (mSearchContainer.getVisibility() == View.VISIBLE) {
			showSearch(false);
		} else {
			super.onBackPressed();
		}
	}

	// ================================================================================
	// LocationSelectionFragment.ILocationSelectionListener
	// ================================================================================

	@Override
	public void onOpenMapRequested() {
		showSearch(false);
	}

	@Override
	public void onLocationSelected(RoutingAddress location) {
		showSearch(false);
		mBackend.setNewWaypoint(location);
	}

	// ================================================================================
	// AToBBackendFragment.AToBRoutingListener
	// ================================================================================

	@Override
	public void onMapRefreshRequested() {
		mMapReady = true;
		mBackend.loadWaypointsAndRoute();
	}

	@Override
	public void onNewWaypointRequested(RoutingAddress routingAddress) {
		mBackend.setNewWaypoint(routingAddress);
	}

	@Override
	public void onWaypointChangeRequested(RoutingAddress address, String letter) {
		if (letter.equals("A")) {
			mBackend.setA(address);
		} else {
			mBackend.setB(address);
		}
	}

	@Override
	public void onWaypointDeletionRequested(String letter) {
		if (letter.equals("A")) {
			mBackend.setA(null);
		} else {
			mBackend.setB(null);
		}
	}

	@Override
	public void applyGeocodedWaypoints(MapGeocodingResult[] waypoints) {
		ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
		String names = "";
		String[] letters = { "A", "B" };
		for (int i = 0; i < waypoints.length; i++) {
			if (waypoints[i] != null) {
				markers.add(waypoints[i].getMarkerOptions());
				names += (names.length() > 0 ? "\n" : "") + letters[i] + ": " + waypoints[i].getReadableAddressName();
			}
		}
		mWaypointsTextView.setText(names);
		mWaypointsTextView.setVisibility(names.length() > 0 ? View.VISIBLE : View.GONE);

		if (mMapReady) {
			mMapFragment.updateMarkers(markers);
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public void applyRoute(MapRoutingResult routingResult) {
		if (mMapReady) {
			mMapFragment.applyRoute(routingResult);
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public void showProgress(boolean show) {
		mMapFragment.showProgress(show);
	}

	// ================================================================================
	// Private methods
	// ================================================================================

	private void showSearch(boolean show) {
		mSearchContainer.setVisibility(show ? View.VISIBLE : View.GONE);
	}

}
