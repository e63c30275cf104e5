/*
 * Edits two boolean options for one waypoint position of the shared RoutingContainer: index 0 is
 * bike take-along and index 1 is only-train. The list is written back to the container only when
 * back is pressed.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;

public class TourPlanningOptionsActivity extends ActionBarActivity implements
		CompoundButton.OnCheckedChangeListener {

	private CheckBox bikeTakeAlong, onlyTrain;
	private ArrayList<Boolean> values;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tourplanning_options);

		// The position defaults to -1 when the extra is missing; with no stored options, both
		// boxes start unchecked and a fresh two-element list is used.
		position = getIntent().getIntExtra("position", -1);
		values = RoutingContainer.instance().getOption(position);
		bikeTakeAlong = (CheckBox) findViewById(R.id.tourplanning_options_bikeTakeAlong);
		bikeTakeAlong.setOnCheckedChangeListener(this);
		onlyTrain = (CheckBox) findViewById(R.id.tourplanning_options_onlyTrain);
		onlyTrain.setOnCheckedChangeListener(this);

		if (values != null) {
			// Listeners are attached before the stored values are restored, so restoring a checked
			// box fires onCheckedChanged and its result removal.
			bikeTakeAlong.setChecked(values.get(0));
			onlyTrain.setChecked(values.get(1));
		} else {
			bikeTakeAlong.setChecked(false);
			onlyTrain.setChecked(false);
			values = new ArrayList<Boolean>();
			values.add(false);
			values.add(false);
		}
        setActionBarTitle(AppProperties.getTourPlanningTitle());	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		if (v == bikeTakeAlong) {
			values.set(0, isChecked);
			// Changing an option drops the cached results for that leg: for a container position
			// of 2, it removes result 5 and then result 7.
			int pos = RoutingContainer.instance().getDifferentOepnvPosition(position - 1);
			RoutingContainer.instance().removeResult(pos+pos + 1);
			RoutingContainer.instance().removeResult(pos+1+pos + 2);
		} else if (v == onlyTrain) {
			values.set(1, isChecked);
			int pos = RoutingContainer.instance().getDifferentOepnvPosition(position - 1);
			RoutingContainer.instance().removeResult(pos+pos + 1);
			RoutingContainer.instance().removeResult(pos+1+pos + 2);
		}
	}

	@Override
	public void onBackPressed() {
		RoutingContainer.instance().putOption(position, values);
		super.onBackPressed();
	}

}
