/*
 * Hosts one of three map fragments in a single container, chosen from intent extras, and reacts to
 * callbacks that the fragment sends through the container-holder interface. onCreate picks the
 * fragment and may show an instruction dialog that the user can suppress, with that choice stored
 * in a private preferences file. It also sets the action-bar title and may request portrait
 * orientation. After that the fragment drives the activity: fullscreen toggles hide or show the
 * action bar, and layer changes rebuild the options menu.
 */
package de.mirorix.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.MapLocation;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.LocationSelectionMapFragment;
import de.mirorix.fragments.StandardMapFragment;
import de.mirorix.fragments.TourPlanningMapFragment;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.OrientationUtils;

public class GMapActivity extends ActionBarActivity implements BaseMapFragment.MapFragmentContainerHolder {

	/**
	 * Name of the preferences file that holds the per-mode flags suppressing the instruction
	 * dialog.
	 */
	private static final String MAP_PREFERENCES = "MAP_PREFERENCES";

	public static final String MAPMODE_LOCATION_SELECTION = "MAPMODE_LOCATION_SELECTION";
	public static final String EXTRA_ORIENTATION_PORTRAIT = "orientation_portrait";
	/**
	 * Separate keys keep the tour-planner and location-selection dialogs independent, so hiding
	 * one for good does not hide the other.
	 */
	private static final String PREFERENCE_HIDE_TOURPLANNER_MANUAL = "PREFERENCE_HIDE_MANUAL";
	private static final String PREFERENCE_HIDE_LOCATION_MANUAL = "PREFERENCE_HIDE_LOCATION_MANUAL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 5L);
		setContentView(R.layout.fragment_activity);

		Fragment mapFragment;
		// ROUTING_MODE is checked first, so an intent carrying both flags opens the tour planner.
		if (getIntent().getBooleanExtra("ROUTING_MODE", false)) {
			mapFragment = new TourPlanningMapFragment();
			// The dialog is considered on every onCreate, including recreation, and stays hidden
			// only while its preference flag is true.
			displayManualDialog(R.string.map_manual_tourplanner_message, PREFERENCE_HIDE_TOURPLANNER_MANUAL);
		} else if (getIntent().getBooleanExtra(MAPMODE_LOCATION_SELECTION, false)) {
			mapFragment = new LocationSelectionMapFragment();
			MapLocation location = (MapLocation) getIntent().getParcelableExtra("mapLocation");
			// The location is forwarded only when it is present and valid; otherwise the fragment
			// gets no arguments at all.
			if (location != null && location.isValid()) {
				Bundle args = new Bundle();
				args.putParcelable("mapLocation", location);
				mapFragment.setArguments(args);
			}
			displayManualDialog(R.string.map_manual_location_message, PREFERENCE_HIDE_LOCATION_MANUAL);
		} else {
			mapFragment = new StandardMapFragment();
		}

		// The fragment is added only when the fragment manager has not already restored one,
		// for example after a configuration change.
		if (getSupportFragmentManager().findFragmentByTag("Map") == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, mapFragment, "Map")
					.commit();
		}

		// Callers may supply their own title; without one the map string resource is used.
		String header = getIntent().getStringExtra("headerText");
		if (header == null) {
			header = getString(R.string.Karte);
		}
		setActionBarTitle(header);

		// Portrait is requested first, then the activity and 5000L are handed to the orientation
		// helper.
		if (getIntent().getBooleanExtra(EXTRA_ORIENTATION_PORTRAIT, false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			OrientationUtils.resetActivityToAutoOrientation(this, 5000L);
		}

		if (AppProperties.includeAdMob()) {
			new AdsFullscreenManager(this);
		}
	}

	/**
	 * Shows the instruction text identified by manualResId unless hideManualKey is true in
	 * MAP_PREFERENCES.
	 */
	private void displayManualDialog(int manualResId, final String hideManualKey) {
		SharedPreferences settings = getSharedPreferences(MAP_PREFERENCES, 0);
		if (!settings.getBoolean(hideManualKey, false)) {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.map_manual_dialog);
			dialog.setTitle(R.string.Anleitung);
			TextView manualTextView = (TextView) dialog.findViewById(R.id.map_manual_dialog_message);
			manualTextView.setText(manualResId);
			final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.map_manual_dialog_checkbox);
			Button buttonOk = (Button) dialog.findViewById(R.id.map_manual_dialog_button);
			buttonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences settings = getSharedPreferences(MAP_PREFERENCES, 0);
					// The checkbox state is stored as it is, so pressing OK with the box unchecked
					// writes false and the dialog appears again next time.
					settings.edit().putBoolean(hideManualKey, checkBox.isChecked()).commit();
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	@Override
	public void onCompassToggled(boolean compassEnabled) {
		//GmapActivity doesn't show compass
	}

	@Override
	public void onFragmentFullscreenToggled(boolean fullscreenEnabled) {
		// Fullscreen hides the action bar, and leaving fullscreen shows it again.
		if (fullscreenEnabled) {
			hideActionBar();
		} else {
			showActionBar();
		}
	}

	@Override
	public void onSelectedLayerChanged() {
		// Rebuilds the options menu so its items reflect the newly selected layer.
		supportInvalidateOptionsMenu();
	}

}
