/*
 * Starts route guidance for a tour. A tour that is already saved offline opens the guidance
 * activity at once. Otherwise a non-cancellable dialog offers to save it offline first or to
 * continue later. Every path ends by launching the activity with the bundled guidance input and
 * the tour title, whether the user continues later or saving finishes, fails or is cancelled.
 */
package de.mirorix.routeguidance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.saveoffline.ISaveOfflineListener;

public class RouteGuidance {

    public static void start(final Activity activity, final DetailedTourOrPoi tour) {
        if (tour.isSavedOffline()) {
            startGuidance(activity, tour);
        } else {
            showOfflineSavingHint(activity, tour);
        }
    }

    private static void startGuidance(Activity activity, DetailedTourOrPoi tour) {
        Intent intent = new Intent(activity, RouteGuidanceActivity.class);
        intent.putExtra("guidanceinput", GuidanceInput.createBundle(tour));
        intent.putExtra("headerText", tour.getTitle());
        activity.startActivity(intent);
    }

    private static void showOfflineSavingHint(final Activity activity, final DetailedTourOrPoi tour) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Hinweis).setMessage(R.string.Save_Offline_Hint).setCancelable(false)
                .setPositiveButton(R.string.Offline_speichern, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Saving is delegated to the activity, and guidance starts from the saving
                        // callbacks rather than here.
                        saveOffline(activity, tour);
                    }
                })
                .setNegativeButton(activity.getString(R.string.Spaeter), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        startGuidance(activity, tour);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private static void saveOffline(final Activity activity, final DetailedTourOrPoi tour) {
        // The activity is cast to IOfflineSaver, so an activity that does not implement it throws
        // ClassCastException when the user chooses to save.
        IOfflineSaver savingActivity = (IOfflineSaver) activity;
        savingActivity.startOfflineSaving(new ISaveOfflineListener() {
            @Override
            public void onSavingFinished() {
                startGuidance(activity, tour);
            }

            @Override
            public void onSavingFailed(int messageResId) {
                // A failed save does not stop guidance; the message resource is ignored and the
                // activity opens with whatever data is available.
                startGuidance(activity, tour);
            }

            @Override
            public void onSavingCanceled() {
                startGuidance(activity, tour);
            }
        });
    }

}
