/*
 * Shows the plain Android way options for a tour: a seek bar for speed, a check box for round
 * tours and a radio group for the cost function. Each user change goes to the
 * TourPlanningWayOptionsFragmentBase setters. updateUI copies mRoutingContainer back into these
 * widgets and is called at the end of onCreateView, after every field has been assigned.
 */
package de.mirorix.routing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public class DefaultTourPlanningWayOptionsFragment extends TourPlanningWayOptionsFragmentBase implements SeekBar.OnSeekBarChangeListener {

	private SeekBar mSeekBarSpeed;
	private TextView mTextViewSpeed;
	private CheckBox mCheckBoxRoundTour;
	private RadioGroup mRadioGroupWayOptions;

	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.tourplanning_wayoptions, container, false);

		// speed
		mSeekBarSpeed = (SeekBar) view.findViewById(R.id.tourplanning_options_seekbar);
		mSeekBarSpeed.setOnSeekBarChangeListener(this);
		mTextViewSpeed = (TextView) view.findViewById(R.id.tourplanning_options_speed_text);

		// round tour
		mCheckBoxRoundTour = ((CheckBox) view.findViewById(R.id.tourplanning_options_roundtour_checkBox));
		mCheckBoxRoundTour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				setRoundTour(isChecked);
			}

		});

		mRadioGroupWayOptions = ((RadioGroup) view.findViewById(R.id.tourplanning_options_ways_group));
		mRadioGroupWayOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				// Radio buttons map to cost function values 0 network, 1 short, 2 fast and 3 flat
				// ways, the same order as the menu in ADACTourPlanningWayOptionsFragment. Any
				// other id, such as -1 when the group is cleared, changes nothing.
				if (checkedId == R.id.tourplanning_options_network_button) {
					setCostF(0);
				} else if (checkedId == R.id.tourplanning_options_shortway_button) {
					setCostF(1);
				} else if (checkedId == R.id.tourplanning_options_fastway_button) {
					setCostF(2);
				} else if (checkedId == R.id.tourplanning_options_flatway_button) {
					setCostF(3);
				}
			}
		});
		updateUI();
		return view;
	}

	@Override
	public void updateUI() {
		// Shows only the speed and its unit, so speed 5 gives 5 followed by the unit string.
		mTextViewSpeed.setText(mRoutingContainer.getSpeed() + getString(R.string._km_h));
		// The bar is zero-based while speed starts at 1, so progress is speed minus one.
		if (mSeekBarSpeed.getProgress() != mRoutingContainer.getSpeed() - 1)
			mSeekBarSpeed.setProgress(mRoutingContainer.getSpeed() - 1);

		final int costF = mRoutingContainer.getCostf();
		// A cost function outside 0 to 3 leaves the current radio selection in place.
		if (costF == 0) {
			mRadioGroupWayOptions.check(R.id.tourplanning_options_network_button);
		} else if (costF == 1) {
			mRadioGroupWayOptions.check(R.id.tourplanning_options_shortway_button);
		} else if (costF == 2) {
			mRadioGroupWayOptions.check(R.id.tourplanning_options_fastway_button);
		} else if (costF == 3) {
			mRadioGroupWayOptions.check(R.id.tourplanning_options_flatway_button);
		}
		// check and setChecked fire the listeners above when the state changes, and those
		// listeners then pass the container's current value back to the setters.
		mCheckBoxRoundTour.setChecked(mRoutingContainer.isRoundTour());
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags set the speed, as progress plus one; the programmatic setProgress in
		// updateUI reports fromUser false.
		if (fromUser)
			setSpeed(progress + 1);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }	
}
