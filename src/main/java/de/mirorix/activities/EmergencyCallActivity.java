/*
 * Builds a small screen in code: a heading, a text with the current position and a large button
 * with the emergency number. While the screen is resumed, it listens to LocationManagement for GPS
 * and network fixes and rewrites the position text on each one; onPause stops listening.
 * Coordinates are formatted by LocationManagement, and the rounded altitude is added when the fix
 * carries one.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.location.LocationManagement;

/**
 * Emergency screen: shows the own position, so it can be read out to the rescue service, and
 * dials the emergency number on request.
 */
public class EmergencyCallActivity extends ActionBarActivity implements LocationManagement.OnNewLocationListener {

	/** The European emergency number. */
	private static final String EMERGENCY_NUMBER = "112";

	/**
	 * Singleton taken in onCreate; onResume and onPause add and remove this screen as its
	 * listener.
	 */
	private LocationManagement mLocationManagement;
	private TextView mTextViewPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(R.string.Notruf);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		// The padding values are raw pixels, not dp.
		layout.setPadding(20, 20, 20, 20);

		TextView title = new TextView(this);
		title.setText(R.string.Aktuelle_Position);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		layout.addView(title);

		mTextViewPosition = new TextView(this);
		mTextViewPosition.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTextViewPosition.setPadding(0, 10, 0, 30);
		layout.addView(mTextViewPosition);

		Button callButton = new Button(this);
		callButton.setText(EMERGENCY_NUMBER);
		callButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills in the number; the user still starts the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + EMERGENCY_NUMBER)));
			}
		});
		layout.addView(callButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(layout);

		mLocationManagement = LocationManagement.instance();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The last known fix shows at once. When it is null, the "being determined" text stays
		// until a new fix arrives.
		showPosition(mLocationManagement.getLastKnownLocation());

		// The position is followed with GPS accuracy while the screen is shown.
		mLocationManagement.setOnNewLocationListener(this);
		// The GPS warning replaces the position text only when accurate tracking could not be
		// enabled and no current location is known at all.
		if (!mLocationManagement.enableAccurateTracking(this) && LocationManagement.CURRENT_LOCATION == null) {
			mTextViewPosition.setText(R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_);
		}
	}

	@Override
	protected void onPause() {
		// Removed before super, so no fix arrives to update a paused screen.
		mLocationManagement.removeOnNewLocationListener(this);
		super.onPause();
	}

	@Override
	public void onNewGPSLocation(Location location) {
		showPosition(location);
	}

	@Override
	public void onNewNetworkLocation(Location location) {
		showPosition(location);
	}

	/**
	 * Shows the coordinates in degrees, minutes and seconds, with the altitude when the fix has
	 * one; without a fix it says that the position is being determined.
	 */
	private void showPosition(Location location) {
		if (location == null) {
			mTextViewPosition.setText(R.string.Standort_wird_bestimmt___);
		} else {
			String position = mLocationManagement.getCoordinateDegreesString(location.getLatitude()) + " N, "
					+ mLocationManagement.getCoordinateDegreesString(location.getLongitude()) + " O";
			// Example: an altitude of 1234.6 rounds to 1235 and is shown on a new line as 1235 m.
			if (location.hasAltitude()) {
				position = position.concat("\n" + getString(R.string.Hoehe_ueber_NN__) + Math.round(location.getAltitude()) + " m");
			}
			mTextViewPosition.setText(position);
		}
	}
}
