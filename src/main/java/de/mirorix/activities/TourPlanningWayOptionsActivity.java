/*
 * Hosts the tour planner's way-options fragment and watches how the screen is left. When the
 * screen is finishing and the fragment reports a change, it clears the results kept in the
 * RoutingContainer singleton so routes are computed again. onCreate either creates the fragment or
 * finds the one the system restored, so mFragment is set before the menu or onPause use it.
 */
package de.mirorix.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.TourPlanningWayOptionsFragmentBase;

/**
 * Shows the way options of the tour planner (speed, kind of ways, round tour) in the fragment
 * matching the menu layout. The options are written to the RoutingContainer directly; when the
 * screen closes after a change, the routes computed so far are dropped so they are calculated
 * again with the new options.
 */
public class TourPlanningWayOptionsActivity extends ActionBarActivity {

	private TourPlanningWayOptionsFragmentBase mFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
		setActionBarTitle(AppProperties.getTourPlanningTitle());

		// Only a fresh start creates and adds the fragment. After a restart the fragment manager
		// has already put the old one back, and it is reused.
		if (savedInstanceState == null) {
			mFragment = TourPlanningWayOptionsFragmentBase.newInstance();
			setAsFirstFragment(mFragment);
		} else {
			// The cast relies on the container holding the way-options fragment that the branch
			// above placed there.
			mFragment = (TourPlanningWayOptionsFragmentBase) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.reset_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.reset_menu_item) {
			// back to the defaults of the selected routing network
			mFragment.clear();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Back, home and the fragment's own ok button all end in finish().
		if (isFinishing() && mFragment.shouldClearResults()) {
			// This runs only when the screen is finishing, not on every pause. Switching to
			// another app therefore keeps the computed routes.
			RoutingContainer.instance().clearResults();
		}
		super.onPause();
	}
}
