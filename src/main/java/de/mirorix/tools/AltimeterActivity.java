package de.mirorix.tools;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.ImageLoader;

/**
 * Simple Activity to show the current altitude to the user
 *
 */
public class AltimeterActivity extends ActionBarActivity implements View.OnClickListener, DialogInterface.OnCancelListener, IAltitudeListener {

    // Task collecting all data and communicating with location API
    private AltimeterTask mAltimeterTask;

    // The View, which actually shows the altitude
    private AltitudeView mAltitudeView;

    // We show a progress dialog when we read the altitude
    private ProgressDialog mProgressDialog;

    // A button to refresh the altitude reading
    private Button mRefreshAltitudeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.altimeter_activity);

        setActionBarTitle(R.string.Hoehenmesser);

        ImageView altimeterBackground = (ImageView) findViewById(R.id.altimeter_background);
        ImageLoader.setFullscreenImage(this, altimeterBackground, R.drawable.tools_hoehenmesser);

        AltitudeScaleView scaleView = (AltitudeScaleView) findViewById(R.id.altitude_scale_view);
        mAltitudeView = (AltitudeView) findViewById(R.id.altitude_view);

        // AltitudeView and AltitudeScaleView share the same display size to calculate positions
        DimensionUtils.DisplaySize display = DimensionUtils.getDisplaySize(this);
        scaleView.setDisplay(display);
        mAltitudeView.setDisplay(display);

        mRefreshAltitudeButton = (Button) findViewById(R.id.refresh_altitude_button);
        mRefreshAltitudeButton.setOnClickListener(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("");
        mProgressDialog.setMessage(getString(R.string._GPS_wird_abgefragt___));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(this);

        // The task is set up before the first search so that getLastAltitude has a location
        // manager to read from.
        mAltimeterTask = new AltimeterTask();
        mAltimeterTask.setUp();

        // this activity is based on the assumption, that when the user opens it he want's an
        // accurate altitude, so we start listening for altitude changes
        startAltitudeSearch();
    }

    @Override
    public void onDestroy() {
        // Tearing down clears all listeners and disables accurate tracking, so no callback reaches
        // this activity after it is destroyed.
        mAltimeterTask.tearDown();
        super.onDestroy();
    }

    /**
     * Button pushed, retry to get altitude
     */
    @Override
    public void onClick(View v) {
        startAltitudeSearch();
    }

    /**
     * User cancelled the progress dialog
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        stopAltitudeSearch();
    }

    /**
     * AlimeterTask found a new altitude
     */
    @Override
    public void onNewAltitude(long altitude) {
        stopAltitudeSearch();
        mAltitudeView.setAltitudeValue(altitude);
    }

    /**
     * AltimeterTask was not able to enable accurate location tracking (e.g. GPS disabled)
     */
    @Override
    public void onNoSignal() {
        stopAltitudeSearch();

        Toast noSignalToast = Toast.makeText(getApplicationContext(),
                R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_,
                Toast.LENGTH_LONG);
        // Gravity 4 is passed as a raw integer rather than a named Gravity constant.
        noSignalToast.setGravity(4, 0, 0);
        noSignalToast.show();
    }

    /**
     * The location does not contain an altitude
     */
    @Override
    public void onNoAltitudeValue() {
        stopAltitudeSearch();

        Toast noAltitudeToast = Toast.makeText(getApplicationContext(),
                R.string.Die_GPS_Koordinate_enthaelt_keine_Hoehe,
                Toast.LENGTH_LONG);
        noAltitudeToast.setGravity(4, 0, 0);
        noAltitudeToast.show();
    }

    /**
     * Trigger AltimeterTask to get the current altitude and show the progress dialog
     */
    private void startAltitudeSearch() {
        // A known last altitude is shown at once, so the bar moves before the first fresh fix
        // arrives.
        long lastAltitude = mAltimeterTask.getLastAltitude();
        if( lastAltitude != AltimeterTask.INVALID_ALTITUDE ) {
            mAltitudeView.setAltitudeValue(lastAltitude);
        }

        // The dialog is shown before registering, because registering may call onNoSignal
        // synchronously, which dismisses it again.
        mProgressDialog.show();
        mAltimeterTask.registerAltitudeListener(this);
    }

    /**
     * Remove this activity as altitude listener and hide the progress dialog
     */
    private void stopAltitudeSearch() {
        // Every outcome (value, no signal, no altitude, cancel) ends here, so the listener is
        // removed after the first result.
        mProgressDialog.dismiss();
        mAltimeterTask.removeAltitudeListener(this);
    }
}
