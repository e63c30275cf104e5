/*
 * Lets the user choose, replace or delete one waypoint in the shared RoutingContainer's route
 * list. The list position comes from the intent. A position at or past the end means a new
 * waypoint is appended; otherwise the current one is shown with a delete button.
 * LocationSelectionFragment either reports a choice through onLocationSelected, which writes to
 * the container and finishes, or asks for the map, which opens GMapActivity in routing mode
 * instead.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.fragments.LocationSelectionFragment;
import de.mirorix.maps.GeocoderTask;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;

public class TourPlanningSubActivity extends ActionBarActivity implements LocationSelectionFragment.ILocationSelectionListener {
	private RoutingContainer routingContainer;
	private LinearLayout currentWayPointLayout;
	private TextView currentWayPointTextView;
	private View buttonDel;
	
	private int listPosition;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean useAdacLayout = false;
		MenuLayoutType layoutType = MenuLayoutType.getMenuLayoutType();
		// The ICONGRIDADAC menu layout gets its own screen layout, with a landscape background
		// color, and the fragment is told to use that layout too.
		switch (layoutType) {
			case ICONGRIDADAC:
			useAdacLayout = true;
			setContentView(R.layout.tourplanning_sub_adac);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
					findViewById(R.id.tourplanning_sub_activity_adac_rootview).setBackgroundResource(R.color.landscape_background_color);
			}
			break;
			
			default:
			setContentView(R.layout.tourplanning_sub); 
			break;
		}
		
        setActionBarTitle(AppProperties.getTourPlanningTitle());

		currentWayPointLayout = (LinearLayout) findViewById(R.id.tourPlanningSubCurrentWayPoint);
		// Hidden until an existing waypoint is displayed.
		currentWayPointLayout.setVisibility(View.GONE);
		currentWayPointTextView = (TextView) findViewById(R.id.tourPlanningSubWayPointDesc);
		buttonDel = (View) findViewById(R.id.tourPlanningSubWayPointButtonDel);
		buttonDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delete reuses the selection path with null, which removes the waypoint if it
				// exists.
				onLocationSelected(null);
			}
		});

        getSupportFragmentManager().beginTransaction().replace(
                R.id.location_selection_fragment_container, LocationSelectionFragment.newInstance(useAdacLayout)).commit();

		routingContainer = RoutingContainer.instance();
		listPosition = getIntent().getIntExtra("ROUTING_LISTPOSITION", 0);

		// Clamping to the size turns any out-of-range position into an append: with 3 waypoints
		// and a requested position of 5, listPosition becomes 3.
		if (routingContainer.getOepnvItemsSize() <= listPosition)
			listPosition = routingContainer.getOepnvItemsSize();
		else {
			RoutingAddress address = routingContainer.getOepnvItem(listPosition);
			displayWayPoint(address);
		}
	}

    @Override
    public void onLocationSelected(final RoutingAddress location) {
        // Null deletes, a location at a valid index replaces, and any other index appends; each
        // case ends the screen.
        if(location == null) {
            if (listPosition < routingContainer.getOepnvItemsSize()) {
                routingContainer.removeItem(listPosition);
            }
        } else {
            if (listPosition < routingContainer.getOepnvItemsSize()) {
                routingContainer.setItem(listPosition, location);
            } else {
                routingContainer.addItem(location);
            }
        }
        finish();
    }

    @Override
    public void onOpenMapRequested() {
        final Intent mapIntent = new Intent(this, GMapActivity.class);
        mapIntent.putExtra("ROUTING_MODE", true);
        mapIntent.putExtra("headerText", AppProperties.getTourPlanningTitle());
        startActivity(mapIntent);
        // Finishing here means back from the map does not return to this screen.
        finish();
    }

    private void displayWayPoint(final RoutingAddress address) {
		currentWayPointTextView.setText(GeocoderTask.addressToString(address));
		currentWayPointLayout.setVisibility(View.VISIBLE);
	}
}
