/*
 * Runs a geocoding lookup off the UI thread: either one address for a Location or up to ten for a
 * search string. params[0] is TYPE_FROM_LOCATION or TYPE_FROM_STRING and params[1] is the matching
 * input. A cancelable progress dialog appears only if the lookup is still running 400 ms after
 * start. Subclasses hook in through doInBackgroundWrapped, which runs on the worker thread after
 * geocodingResult is set, and onPostExecuteWrapped, which runs on the UI thread after the dialog
 * is closed. addressToString formats an Address as multi-line text.
 */
package de.mirorix.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeocoderTask extends AsyncTask<Object, Void, List<Address>> {

    public static final int TYPE_FROM_LOCATION = 0;
    public static final int TYPE_FROM_STRING = 1;
    protected Location inputLocation;
    protected String inputString;
    protected List<Address> geocodingResult = null;
    /**
     * -1 until doInBackground reads the type from the parameters.
     */
    private int type = -1;

    private Geocoder mGeocoder;
    private Activity mActivity;
    private String mCustomDialogMessage;
    //progress dialog:
    private ProgressDialog progressDialog;
    private Timer progressTimer;
    private static final int PROGRESS_TIMER = 400;  //milliseconds to open the progressdialog
    /**
     * True from onPreExecute until onPostExecute; the timer task checks it so a dialog is not
     * posted once the result has arrived.
     */
    private boolean ON_PROGRESS = false;

    public GeocoderTask(Activity owner) {
        mActivity = owner;
        mGeocoder = new Geocoder(owner);
    }
    public GeocoderTask(Activity owner, String customDialogMessage) {
        this(owner);
        mCustomDialogMessage = customDialogMessage;
    }

    public void executeWrapped(Object... params) {
        // From Honeycomb on, plain execute runs tasks one after another, so the thread pool lets
        // several lookups run at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }

    @Override
    protected final void onPreExecute() {
        final String message = (mCustomDialogMessage == null ? mActivity.getString(R.string._Wird_geladen_____) : mCustomDialogMessage);
        ON_PROGRESS = true;
        progressTimer = new Timer();
        // The Timer fires on its own thread, so the dialog is created through runOnUiThread. The
        // dialog is indeterminate and cancelable, and cancelling only dismisses it; the lookup
        // keeps running.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (ON_PROGRESS) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog = ProgressDialog.show(mActivity, "", message, true, true, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                }
            }
        }, PROGRESS_TIMER);
    }

    @Override
    protected final List<Address> doInBackground(Object... params) {
        List<Address> addresses = null;
        // A missing or wrongly typed parameter throws here. A type other than the two constants
        // leaves the result null.
        type = (Integer)params[0];
        switch (type) {
            case TYPE_FROM_LOCATION:
                inputLocation = (Location)params[1];
                try {
                    addresses = mGeocoder.getFromLocation(inputLocation.getLatitude(), inputLocation.getLongitude(), 1);
                } catch (Exception e) {e.printStackTrace();}

                break;
            case TYPE_FROM_STRING:
                inputString = (String)params[1];
                Log.e(this.getClass(), "inputstring: " + inputString);
                try {
                    addresses = mGeocoder.getFromLocationName(inputString, 10);
                    Log.e(this.getClass(), "got addresses: size = " + addresses.size());
                } catch (Exception e) {e.printStackTrace();}
                break;
        }

        // Set before doInBackgroundWrapped so a subclass can read the result on the worker thread.
        geocodingResult = addresses;
        doInBackgroundWrapped();
        return addresses;
    }

    @Override
    protected final void onPostExecute(List<Address> addresses) {
        // Cancelling the timer stops a pending dialog; one already shown is dismissed below.
        progressTimer.cancel();
        ON_PROGRESS = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // addresses may be null when the lookup failed or the type was unknown.
        onPostExecuteWrapped(addresses);
    }

    protected void onPostExecuteWrapped(List<Address> addresses) {
        //to overwrite
    }

    protected void doInBackgroundWrapped() {
        //to overwrite
    }


    /**
     * Skips parts equal to the feature name to avoid repeats. Example: feature "12", thoroughfare
     * "Hauptstraße", sub thoroughfare "12", locality "Innsbruck", admin area "Tirol" and country
     * "Österreich" give "Hauptstraße 12\nInnsbruck, Tirol\nÖsterreich".
     */
    public static String addressToString(Address a) {
        String addressStr = new String();

        if(a.getFeatureName() != null && !a.getFeatureName().equals(a.getSubThoroughfare())) {
            addressStr = addressStr.concat(a.getFeatureName());
        }
        if(a.getThoroughfare() != null && !a.getThoroughfare().equals(a.getFeatureName())) {
            if(addressStr.length() > 0) addressStr= addressStr.concat("\n");
            addressStr = addressStr.concat(a.getThoroughfare());
            if(a.getSubThoroughfare() != null) addressStr= addressStr.concat(" " + a.getSubThoroughfare());
        }
        if(a.getLocality() != null && !a.getLocality().equals(a.getFeatureName())) {
            //no double entries, because e.g. "Innsbruck" appears as FeatureName AND Locality
            //and we don't wanna have Innsbruck Innsbruck\n, right?
            if(addressStr.length() > 0) addressStr= addressStr.concat("\n");
            addressStr = addressStr.concat(a.getLocality());
            if(a.getSubLocality() != null && !a.getSubLocality().equals(a.getFeatureName())) addressStr= addressStr.concat(" (" + a.getSubLocality() + ")");
        }
        if(a.getAdminArea() != null && !a.getAdminArea().equals(a.getFeatureName())) {
            // The admin area is joined to the previous line with a comma, not placed on a new
            // line.
            addressStr = addressStr.concat(", " + a.getAdminArea());
        }
        if(a.getCountryName() != null && !a.getCountryName().equals(a.getFeatureName())) {
            // The country always goes on its own line.
            addressStr = addressStr.concat("\n" + a.getCountryName());
        }

        return addressStr;
    }




}
