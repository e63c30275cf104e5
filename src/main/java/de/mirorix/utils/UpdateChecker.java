/*
 * Checks at most once a day, over Wi-Fi, whether a newer build of the app is published, and offers
 * to open its store page. execute runs three gates in order: the stored opt-out flag, the 24-hour
 * interval since the last stored check, and Wi-Fi availability. It then stores the current time
 * and starts CheckVersionTask with the installed version code. The task requests version info
 * through the API client and, back on the UI thread, shows the dialog when the remote code is
 * higher. State lives in shared preferences, where a dialog button can also switch checking off
 * for good.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.widget.TextView;

import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.objects.ProjectConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UpdateChecker {
    private static final String LAST_UPDATE_CHECK_TIME_KEY = "lastUpdateCheckTime";
    private static final String CHECK_FOR_UPDATE_KEY = "checkForUpdate";
    private final Activity mActivity;
    private SharedPreferences mPreferences;

    public UpdateChecker(Activity callingActivity) {
        mActivity = callingActivity;
    }

    public void execute() {

        if (updateCheckAllowed()) {
            if (timeToUpdate()) {
                if (NetworkUtils.isWifiAvailable()) {
                    // The timestamp is saved before the request, so a failed response still waits
                    // a full day before the next attempt.
                    saveTimeOfUpdateCheck();
                    int versionCode = getVersionCode();
                    new CheckVersionTask().executeWrapped(versionCode);
                }
            }
        }
    }

    private boolean updateCheckAllowed() {
        return getPreferences().getBoolean(CHECK_FOR_UPDATE_KEY, true);
    }

    private boolean timeToUpdate() {
        long updateCheckInterval = 24 * 60 * 60 * 1000;
        long lastUpdateTime = getPreferences().getLong(LAST_UPDATE_CHECK_TIME_KEY, 0);
        long nowTime = System.currentTimeMillis();
        long checkTime = lastUpdateTime + updateCheckInterval;
        // With no stored time, the default 0 makes the first check pass. A check stored at time t
        // allows the next one only once now exceeds t + 86,400,000 ms.
        return checkTime < nowTime;
    }

    private void saveTimeOfUpdateCheck() {
        long nowTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(LAST_UPDATE_CHECK_TIME_KEY, nowTime);
        editor.commit();
    }

    private SharedPreferences getPreferences() {
        if (mPreferences == null) {
            // Loaded once and cached; mode 0 keeps the file private to the app, and every read and
            // write in this class goes through this instance.
            mPreferences = mActivity.getSharedPreferences("ApplicationPreferences", 0);
        }
        return mPreferences;
    }

    private String getPackageName() {
        return mActivity.getPackageName();
    }

    private int getVersionCode() {
        // Stays 0 if the package lookup fails, so any published version code above 0 then triggers
        // the dialog.
        int versionCode = 0;
        try {
            PackageInfo pi = mActivity.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.i(getClass(), "current version code: " + versionCode);

        return versionCode;
    }

    private void showUpdateAvailableDialog(ProjectConfiguration.VersionInfo versionInfo) {
        String message = mActivity.getString(R.string.Neue_Version_verfuegbar);
        if (versionInfo.hasChangeLog()) {
            // The message is rendered as HTML, so the change log text is inserted as markup under
            // a bold heading.
            message += "<br/><br/>" + "<b>" + mActivity.getString(R.string.Neue_Funktionen) + "</b><br/>" + versionInfo.getChangeLog();
        }

        TextView messageText = new TextView(mActivity);
        messageText.setText(Html.fromHtml(message));
        messageText.setPadding(32, 32, 32, 32);
        messageText.setTextSize(18);
        messageText.setTextColor(Color.BLACK);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.Update_verfügbar)
                .setView(messageText)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                        try {
                            // A market URI is tried first; if no app handles it,
                            // ActivityNotFoundException leads to the in-app web view with the
                            // store's https page.
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id="
                                            + getPackageName()));
                            Log.i(getClass(), "trying to start market activity");
                            mActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent intent = new Intent(mActivity, WebViewActivity.class);
                            try {
                                intent.putExtra("url", URLDecoder.decode("https://play.google.com/store/apps/details?id=" + getPackageName(), "UTF-8"));
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                Log.i(getClass(), "trying to start web view activity");
                                mActivity.startActivity(intent);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.Dialog_nie_mehr_zeigen, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                        SharedPreferences.Editor prefEditor = getPreferences().edit();
                        // Storing false makes updateCheckAllowed fail, so no further checks run
                        // until the preference is reset.
                        prefEditor.putBoolean(CHECK_FOR_UPDATE_KEY, false);
                        prefEditor.commit();
                    }
                })
                .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        // Only dismisses; the stored time still delays the next check by one day.
                        dialog.dismiss();
                    }
                });
        AlertDialog updateDialog = builder.create();
        updateDialog.show();
    }

    private class CheckVersionTask extends AsyncTask<Integer, Void, ProjectConfiguration.VersionInfo> {
        private int mVersionCode;

        public void executeWrapped(Integer... params) {
            // From API 11 the default execute runs tasks one at a time on a serial executor, so
            // the pool executor is used to run this request alongside other tasks.
            if (Build.VERSION.SDK_INT >= 11)
                executeOnExecutor(THREAD_POOL_EXECUTOR, params);
            else
                execute(params);
        }

        @Override
        protected ProjectConfiguration.VersionInfo doInBackground(Integer... params) {
            // The installed code is kept in a field so that onPostExecute, which only receives the
            // fetched result, can compare against it.
            mVersionCode = params[0];
            OAApiV1 api = OAApiV1.instance(mActivity);
            return api.getVersionInfoFromWeb();
        }

        @Override
        protected void onPostExecute(ProjectConfiguration.VersionInfo versionInfo) {
            if (versionInfo == null) {
                Log.d(getClass(), "Getting version info failed.");
            } else {
                int versionCode = versionInfo.getVersionCode();
                // A null result only logs. The dialog needs a live window, so it is not shown once
                // the activity is finishing.
                if (mVersionCode < versionCode && !mActivity.isFinishing()) {
                    showUpdateAvailableDialog(versionInfo);
                }
            }
        }
    }
}
