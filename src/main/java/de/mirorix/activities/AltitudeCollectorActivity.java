package de.mirorix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.tools.AltitudeCollector;
import de.mirorix.tools.CollectorEmailCreator;
import de.mirorix.tracking.TrackingTabActivity;

/**
 * Altitude collector: the ascent of the tracks recorded with the track recorder is summed up (see
 * AltitudeCollector). This screen shows the sum against the goal, starts the track recorder and,
 * once the goal is reached, lets the user take part: the participation form (a web page) asks for
 * the user's data, which is then sent by mail with the collected altitude.
 * <p>
 * Intent extras: "headerKey" (the title), "altitudeSum" (the goal in metres of ascent).
 */
public class AltitudeCollectorActivity extends CollectorActivityBase {

	private String mTitle;
	private int mAltitudeSum;
	private TextView mCollectedTextView;
	private TextView mRemainingTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = getIntent().getStringExtra("headerKey");
		mAltitudeSum = getIntent().getIntExtra("altitudeSum", 0);
		setActionBarTitle(mTitle);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);

		mCollectedTextView = new TextView(this);
		mCollectedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		layout.addView(mCollectedTextView);

		mRemainingTextView = new TextView(this);
		mRemainingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mRemainingTextView.setPadding(0, 10, 0, 30);
		layout.addView(mRemainingTextView);

		Button trackButton = new Button(this);
		trackButton.setText(R.string.Track_aufzeichnen);
		trackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the track recorder collects the ascent
				startActivity(new Intent(AltitudeCollectorActivity.this, TrackingTabActivity.class));
			}
		});
		layout.addView(trackButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the sum may have grown while recording
		AltitudeCollector collector = new AltitudeCollector(this, null);
		mCollectedTextView.setText(collector.getOverallAltitudeSummary());

		int remaining = mAltitudeSum - collector.getOverallCollectedAltitude();
		if (remaining > 0) {
			mRemainingTextView.setText(getString(R.string.Verbleibend) + ": " + remaining + " " + getString(R.string.Hoehenmeter));
			mRemainingTextView.setVisibility(View.VISIBLE);
		} else {
			mRemainingTextView.setVisibility(View.GONE);
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	protected String getCollectorTitle() {
		return mTitle;
	}

	@Override
	protected boolean isGoalReached() {
		return getCollectedAltitude() >= mAltitudeSum;
	}

	@Override
	protected Intent createMailIntent(Intent userData) {
		return CollectorEmailCreator.createAltitudeCollectorMailIntent(userData, getCollectedAltitude());
	}

	private int getCollectedAltitude() {
		return new AltitudeCollector(this, null).getOverallCollectedAltitude();
	}
}
