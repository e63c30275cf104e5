/*
 * Shows how much storage the app's offline data uses on the primary SD card, on an additional SD
 * card, and in the internal files and cache directories, and lets the user delete all of it.
 * onCreate resolves the directories and tile database files, and then each text view gets its own
 * background size calculation; both its progress callbacks and its final result rewrite that
 * view's label. The delete button asks for confirmation first. A background task then clears two
 * application preference flags and removes the files, while the API's offline set is deleted;
 * afterwards all five sizes are recalculated. A checkbox stores whether the additional SD card
 * should be used.
 */
package de.mirorix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.saveoffline.CalculateFilesizeTask;
import de.mirorix.saveoffline.FileUtils;
import de.mirorix.saveoffline.SdcardHelper;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.utils.Log;

import java.io.File;

public class OfflineSettingsActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * The preference file and key are read in onCreate and written on every checkbox change;
	 * because they are public, code outside this activity can read the same choice.
	 */
	public static final String				PREFERENCES_OFFLINE_SETTINGS		= "preferences_offline_settings";
	public static final String				PREFERENCES_KEY_USE_ADDITIONAL_SD	= "use_additional_sd";

	private SdcardHelper					mSdcardHelper;

	private LinearLayout					mLinearLayoutUseExtSd;
	private LinearLayout					mFrameLayoutSd;
	private LinearLayout					mFrameLayoutAdditionalSd;

	private TextView						mTextViewTilesSD;
	private TextView						mTextViewAppSDDir;
	private TextView						mTextViewTilesExtSD;
	private TextView						mTextViewAppFilesDir;
	private TextView						mTextViewAppCacheDir;

	private Button							mButtonDelete;
	private CheckBox						mCheckBoxUseAdditionalSd;

	private OAApiV1							mApi;

	private File							mAppSDDir;
	private File							mTileDatabaseSDFile;
	/**
	 * Stays null when no additional SD card is present, so both the size calculation and
	 * DeleteFileTask then receive null for it.
	 */
	private File							mTileDatabaseExtSDFile;
	private File							mAppCacheDir;
	private File							mAppFilesDir;

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		setContentView(R.layout.offlinesettings);
		setActionBarTitle(R.string.Offline_Einstellungen);

		mApi = OAApiV1.instance(this);

		mSdcardHelper = SdcardHelper.instance();
		// Refreshes the helper before the path and mount queries below, so the file paths and the
		// section visibility use the current storage state.
		mSdcardHelper.refresh();

		mLinearLayoutUseExtSd = (LinearLayout) findViewById(R.id.offlineSettingsLayoutPath);
		mFrameLayoutSd = (LinearLayout) findViewById(R.id.offlineSettingsSDLayout);
		mFrameLayoutAdditionalSd = (LinearLayout) findViewById(R.id.offlineSettingsAdditionalSDLayout);

		mTextViewTilesSD = (TextView) findViewById(R.id.offlineSettingsSDMaps);
		mTextViewAppSDDir = (TextView) findViewById(R.id.offlineSettingsSDImages);
		mTextViewTilesExtSD = (TextView) findViewById(R.id.offlineSettingsAdditionalSDMaps);

		mTextViewAppFilesDir = (TextView) findViewById(R.id.offlineSettingsPhoneContent);
		mTextViewAppCacheDir = (TextView) findViewById(R.id.offlineSettingsPhoneImages);

		mButtonDelete = (Button) findViewById(R.id.offlineSettingsButton01);
		mButtonDelete.setOnClickListener(this);

		mCheckBoxUseAdditionalSd = (CheckBox) findViewById(R.id.offlineSettingsUseExtSdCheckbox);
		// Defaults to false when the key has never been written.
		boolean optionChecked = getSharedPreferences(PREFERENCES_OFFLINE_SETTINGS, Activity.MODE_PRIVATE).getBoolean(PREFERENCES_KEY_USE_ADDITIONAL_SD, false);

		// The stored state is applied before the listener is attached, so restoring it does not
		// trigger a redundant write back.
		mCheckBoxUseAdditionalSd.setChecked(optionChecked);

		mCheckBoxUseAdditionalSd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.e(getClass(), "ExtSD checked: " + isChecked);
				OfflineSettingsActivity.this.getSharedPreferences(PREFERENCES_OFFLINE_SETTINGS, Activity.MODE_PRIVATE).edit().putBoolean(PREFERENCES_KEY_USE_ADDITIONAL_SD, isChecked).commit();
			}
		});


		mAppSDDir = new File(mSdcardHelper.getSdcardPath(), "AlpRegio");
		// The tile database lives inside mAppSDDir, which is why the image size for that directory
		// ignores "offline_tiles.sqlite" and the database size is not counted twice.
		mTileDatabaseSDFile = new File(mAppSDDir, "offline_tiles.sqlite");

		if (mSdcardHelper.hasAdditionalSdcard()) {
			mTileDatabaseExtSDFile = new File(new File(mSdcardHelper.getAdditionalSdcardPath(), "AlpRegio"), "offline_tiles.sqlite");
		}

		mAppCacheDir = getCacheDir();
		mAppFilesDir = getFilesDir();

		// Sizes are calculated even for sections that setVisibilityForViews hides right
		// afterwards.
		updateTextViews();

		setVisibilityForViews();
	}

	/**
	 * The primary SD section is shown only when the card is mounted; the checkbox row and the
	 * additional SD section share one visibility, driven by hasAdditionalSdcard.
	 */
	private void setVisibilityForViews() {

		int visibility;

		if (mSdcardHelper.isSdcardMounted()) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}

		mFrameLayoutSd.setVisibility(visibility);

		if (mSdcardHelper.hasAdditionalSdcard()) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}

		mLinearLayoutUseExtSd.setVisibility(visibility);
		mFrameLayoutAdditionalSd.setVisibility(visibility);
	}

	private void updateTextViews() {
		updateTextViewFilesize(mTextViewTilesSD);
		updateTextViewFilesize(mTextViewAppSDDir);
		updateTextViewFilesize(mTextViewTilesExtSD);
		updateTextViewFilesize(mTextViewAppFilesDir);
		updateTextViewFilesize(mTextViewAppCacheDir);
	}

	/**
	 * Chooses the format string, target file and ignore patterns by comparing the view's identity
	 * with the five view fields; any other view returns without starting a task. The size is
	 * turned into text by DownloadProgressDialog.bytesToString and inserted into the resource
	 * string with String.format, so the label shows intermediate totals and then the final size.
	 */
	private void updateTextViewFilesize(final TextView textView) {
		File dir;
		final String s;

		String[] ignorePattern = new String[] {};

		if (textView == mTextViewTilesSD) {
			s = getString(R.string.Offline_Karten_belegen__s_Speicherplatz_);
			dir = mTileDatabaseSDFile;
		} else if (textView == mTextViewTilesExtSD) {
			s = getString(R.string.Offline_Karten_belegen__s_Speicherplatz_);
			dir = mTileDatabaseExtSDFile;
		} else if (textView == mTextViewAppSDDir) {
			s = getString(R.string.Bilder_und_Medieninhalte_belegen__s_Speicherplatz_);
			dir = mAppSDDir;
			ignorePattern = new String[] { "offline_tiles.sqlite" };
		} else if (textView == mTextViewAppFilesDir) {
			s = getString(R.string.Inhalte_belegen__s_Speicherplatz_);
			dir = mAppFilesDir;
			// "oids" and "lastmodified" are left out of the content size, and DeleteFileTask keeps
			// entries with these names, so they stay uncounted after a deletion.
			ignorePattern = new String[] { "oids", "lastmodified" };
		} else if (textView == mTextViewAppCacheDir) {
			s = getString(R.string.Bilder_belegen__s_Speicherplatz_);
			dir = mAppCacheDir;
		} else {
			return;
		}

		CalculateFilesizeTask t = new CalculateFilesizeTask(dir);
		t.addCalculateFilesizeTaskListener(new CalculateFilesizeTask.CalculateFilesizeTaskListener() {
			@Override
			public void onFinished(long size) {
				textView.setText(String.format(s, DownloadProgressDialog.bytesToString(size)));
			}

			@Override
			public void onFilesizeUpdated(long size) {
				textView.setText(String.format(s, DownloadProgressDialog.bytesToString(size)));
			}
		});
		t.executeWrapped(ignorePattern);
	}

	@Override
	public void onClick(final View v) {
		if (v == mButtonDelete) {
			// Delete all Elements
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Because the dialog is not cancelable, only the two buttons can close it, and nothing
			// is deleted unless OK is pressed.
			builder.setTitle(R.string.Achtung).setMessage(R.string.Sollen_die_Offline_Inhalte_wirklich_geloescht_werden_).setCancelable(false).setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
				}
			}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					// The file task runs in the background, while deleteSaveOfflineSet runs on the
					// UI thread right after the task is started, not after it finishes.
					new DeleteFileTask().executeWrapped(mAppSDDir, mTileDatabaseSDFile, mTileDatabaseExtSDFile, mAppCacheDir, mAppFilesDir);
					mApi.deleteSaveOfflineSet();
					dialog.dismiss();
				}
			});

			AlertDialog warnDialog = builder.create();
			warnDialog.show();
		}
	}

	private class DeleteFileTask extends AsyncTask<File, Object, Void> {
		ProgressDialog	myDialog;

		@SuppressLint("NewApi")
		public void executeWrapped(File... params) {
			// From API 11, execute() runs tasks one at a time; the thread pool executor lets this
			// task run alongside the size calculations.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			// An indeterminate, cancelable dialog; cancelling it only closes the dialog, and the
			// deletion keeps running.
			myDialog = ProgressDialog.show(OfflineSettingsActivity.this, "", MyApplication.getAppContext().getString(R.string._Wird_geloescht___), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					dialog.dismiss();
				}
			});
		}

		@Override
		protected Void doInBackground(final File... params) {
			// Clears "DontAskAgain" and "DownloadPaused" in the "ApplicationPreferences" file
			// before any file is touched.
			SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", Activity.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.remove("DontAskAgain");
			prefEditor.remove("DownloadPaused");
			prefEditor.commit();

			for (int i = 0; i < params.length; i++) {
				File toDelete = params[i];
				// A plain file, such as a tile database, is deleted directly. Anything else,
				// including a directory, a missing path or null, goes to
				// deleteFolderContentExceptPattern, which keeps entries matching "oids" and
				// "lastmodified".
				if (toDelete != null && toDelete.isFile()) {
					toDelete.delete();
				} else {
					FileUtils.deleteFolderContentExceptPattern(toDelete, "oids", "lastmodified");
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog may already be closed if the user cancelled it.
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
			// Recalculates all five sizes so the labels show the space that was freed.
			updateTextViews();
		}
	}
}
