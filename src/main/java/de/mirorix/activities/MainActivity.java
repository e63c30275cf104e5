/*
 * Start screen that builds its navigation menu through the base class and, on a fresh launch, runs
 * a chain of first-run checks and background refreshes. Onboarding state lives in the
 * ApplicationPreferences file, where the keys virgin, showIntro, lastUpdateTime, DontAskAgain,
 * DownloadPaused and downloadLater are read or written by onCreate, the dialog buttons and
 * onDestroy. Additional media downloads reach one shared confirmation dialog by three routes. The
 * first is the first-start notification, which relaunches this activity with a DownloadUrls extra
 * handled in onNewIntent. The second is later launches where the user has not declined, and the
 * third is the info menu. UpdateTask refreshes category trees off the main thread and reloads them
 * into memory only while the window has focus.
 */
package de.mirorix.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.community.CommunityAccess;
import de.mirorix.location.LocationManagement;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.objects.TreeType;
import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.utils.Log;
import de.mirorix.utils.SeasonalUtils;
import de.mirorix.utils.UpdateChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AbstractNavigationActivity implements View.OnClickListener {

	/**
	 * Maps each info-menu title to the URI it opens; it stays null unless showInfoButton is on.
	 * Titles are keys, so two entries with the same title keep only the later URI.
	 */
	private HashMap<String, String> menuMoreUris;
	private ImageView mBtnInfo;
	/** resources handler */
	private Resources mResources;
	/**
	 * Kept so that only one download confirmation dialog is shown at a time, and so onDestroy can
	 * tell whether it was still open.
	 */
	private AlertDialog downloadFilesDialog;
	/**
	 * The most recent download task, which onStop pauses; it is replaced each time a new download
	 * starts.
	 */
	private DownloadFileTask downloadFileTask;
	private View mLogoFooter;

	private OAApiV1 mApi;
	private OAApiV2 mApiV2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//hide ActionBar
		hideActionBar();

		Log.init(this);
		setContentView(R.layout.main);

		mApiV2 = OAApiV2.instance(this);
		mApi = OAApiV1.instance(this);

		// Region tree preloading runs only with the region filter; UpdateTask later refreshes the
		// tree under a wider condition.
		if (AppProperties.includeRegionFilter()) {
			mApi.preLoadRegionTree();
		}

		mResources = getResources();

		mLogoFooter = findViewById(R.id.mainactivity_footer);

		mBtnInfo = (ImageView) findViewById(R.id.mainactivity_btn_info);
		// Without the info button, menuMoreUris stays null and no click listener is set.
		if (AppProperties.showInfoButton()) {
			mBtnInfo.setOnClickListener(this);

			menuMoreUris = new HashMap<String, String>();
			menuMoreUris.put(mResources.getString(R.string.legal_notice), "file://impressum.html");
			menuMoreUris.put(mResources.getString(R.string.data_privacy_statement), "file://Privacy.html");
			menuMoreUris.put(mResources.getString(R.string.acknowledgements), "file://Acknowledgements.html");

			// add the entries of the menuMoreItems array, stored in groups of three starting with title and uri

			String[] menuMoreItems = mResources.getStringArray(R.array.menuMoreItems);
			// Entries come in groups of three, with the title at i, the encoded URI at i+1 and the
			// third entry skipped. With six entries, i takes 0 and then 3. Decoded URIs that the
			// navigation helper cannot handle are dropped.
			for (int i = 0; i < menuMoreItems.length; i += 3) {
				try {
					String uri = URLDecoder.decode(menuMoreItems[i + 1], "utf-8");
					if (NavigationItemsHelper.canHandleUri(uri)) {
						menuMoreUris.put(menuMoreItems[i], uri);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// initializeUI uses mBtnInfo and mLogoFooter, so it must run after both lookups.
		initializeUI(mResources.getConfiguration());

		// Startup checks run only on a fresh launch, not when the activity is recreated from saved
		// state.
		if (savedInstanceState == null) {

			// Check if additional downloads are available
			SharedPreferences prefs = MainActivity.this.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
			// Runs before the intro check and also marks the app as used.
			checkForAdditionalMedia();

			// Show a small introduction for first-time users (once)

			boolean showIntro = prefs.getBoolean("showIntro", true);
			if (showIntro && AppProperties.hasIntroMessage()) {
				showIntroDialog();
			}

			// Check, if GPS is enabled and show a message, if not

			if (!LocationManagement.instance().isGpsProviderEnabled()) {
				showGPSDisabledDialog();
			}

			//start login in community
			CommunityAccess.login(this);

			// Check for app update
			UpdateChecker updateChecker = new UpdateChecker(this);
			updateChecker.execute();

			// Update the cached data at most every 12 hours
			long lastUpdateTime = prefs.getLong("lastUpdateTime", 0);
			long currentTime = System.currentTimeMillis();
			// 43200000 ms is 12 hours. With lastUpdateTime 0 on first start, the full update
			// always runs. If the last full update ran 5 hours ago, only the top-tips refresh may
			// run, and only when the delegate property asks for it.
			if (43200000L + lastUpdateTime < currentTime) {
				new UpdateTask().executeWrapped(false);

				SharedPreferences.Editor editor = prefs.edit();
				// The timestamp is saved as soon as the task starts, not when it finishes, so the
				// next full update waits 12 hours whatever its outcome.
				editor.putLong("lastUpdateTime", currentTime);
				editor.commit();

			} else if (AppProperties.callDelegateAfterAsynchronousUpdates()) {
				new UpdateTask().executeWrapped(true);
			}

		}

	}

	/**
	 * The dialog cannot be cancelled; the positive button opens the system location settings and
	 * the negative one closes it with a toast.
	 */
	private void showGPSDisabledDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
		adb.setMessage(R.string.gps_disabled_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.gps_settings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								final Intent gpsSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								MainActivity.this.startActivity(gpsSettings);
							}
						}
				);
		adb.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						Toast.makeText(MainActivity.this, R.string.gps_notactivated_msg, Toast.LENGTH_SHORT).show();
					}
				}
		);
		AlertDialog aDialog = adb.create();
		aDialog.show();
	}

	/**
	 * Checks the additionalMedia array resource for additional downloads
	 */
	private void checkForAdditionalMedia() {
		try {
			SharedPreferences prefs = MainActivity.this.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
			// virgin is read and cleared at once, so the notification branch below runs only on
			// the first call.
			boolean isVirgin = prefs.getBoolean("virgin", true);
			if (isVirgin) {
				// Save that app was used
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putBoolean("virgin", false);
				prefEditor.commit();
			}

			String[] additionalMedia = mResources.getStringArray(R.array.additionalMedia);

			// First start: notify about the additional download
			if (isVirgin) {

				// On first start an empty array becomes a NotFoundException, caught below, so no
				// notification is posted.
				if (additionalMedia == null || additionalMedia.length == 0) {
					throw new Resources.NotFoundException("Array was found but is broken or empty");
				}

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification();
				notification.icon = R.drawable.icon;
				notification.defaults = Notification.DEFAULT_ALL;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// Tapping the notification reopens this activity with the raw media URLs as
				// DownloadUrls, which onNewIntent decodes and offers for download.
				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.putExtra("DownloadUrls", additionalMedia);

				String title;
				// The title follows which guides are included: both, audio only, or otherwise
				// video.
				if (AppProperties.includeAudioGuide() && AppProperties.includeVideoGuide()) {
					title = mResources.getString(R.string.additional_media_title);
				} else if (AppProperties.includeAudioGuide()) {
					title = mResources.getString(R.string.additional_audio_title);
				} else {
					title = mResources.getString(R.string.additional_video_title);
				}

				notification.setLatestEventInfo(this, title, mResources.getString(R.string.download_now_msg),
						PendingIntent.getActivity(this, 0, notificationIntent, 0));

				// The notification ID is the media count, so three entries give ID 3.
				int notificationID = additionalMedia.length;
				notificationManager.notify(notificationID, notification);

			} else if (additionalMedia != null && additionalMedia.length > 0 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
					&& !prefs.getBoolean("DontAskAgain", false)) {

				// One extra slot holds the type marker, so two media URLs give an array of three:
				// "audio", url1, url2.
				String[] downloadLinks = new String[additionalMedia.length + 1];
				downloadLinks[0] = "audio"; // first entry is the download type, not a URL

				try {
					for (int i = 1; i < downloadLinks.length; i++) {
						downloadLinks[i] = URLDecoder.decode(additionalMedia[i - 1], "UTF-8");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				showDownloadFilesDialog(downloadLinks);

			} else if (getIntent().getStringArrayExtra("DownloadUrls") != null) {
				onNewIntent(getIntent());
			}

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Landscape hides the info button and the footer; portrait shows each only if its property
	 * allows. Other orientations leave visibility unchanged.
	 */
	@Override
	protected void initializeUI(final Configuration newConfig) {
		super.initializeUI(newConfig);

		// black info button
		if (AppProperties.useBlackInfoButton()) {
			mBtnInfo.setBackgroundResource(R.drawable.btn_info_black);
		}

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mBtnInfo.setVisibility(View.GONE);
			mLogoFooter.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (AppProperties.showInfoButton()) {
				mBtnInfo.setVisibility(View.VISIBLE);
			}

			// Footer handling
			if (AppProperties.showOutdooractiveFooter()) {
				mLogoFooter.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mApiV2 != null) {
			// Load new Data if available
			mApiV2.reloadTreeFromCache(this, TreeType.TOUR);
			mApiV2.reloadTreeFromCache(this, TreeType.POI);
		}

	}

	@Override
	public void onDestroy() {
		// Closing while the download dialog is still on screen records downloadLater instead of an
		// answer.
		if (downloadFilesDialog != null && downloadFilesDialog.isShowing()) {
			SharedPreferences prefs = MainActivity.this.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putBoolean("downloadLater", true);
			prefEditor.commit();
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// The running download is paused, not dropped, when the activity leaves the screen.
		if (downloadFileTask != null)
			downloadFileTask.pause();

		super.onStop();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		String[] links = intent.getStringArrayExtra("DownloadUrls");
		// DownloadUrls takes priority over DownloadPaused when both are present.
		if (links != null) {
			String[] downloadLinks = new String[links.length + 1];
			downloadLinks[0] = "audio"; // first entry is the download type, not a URL

			try {
				for (int i = 1; i < downloadLinks.length; i++) {
					downloadLinks[i] = URLDecoder.decode(links[i - 1], "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			showDownloadFilesDialog(downloadLinks);
			// Clears the extra from the activity's current intent so the fallback in
			// checkForAdditionalMedia does not offer the same links again.
			getIntent().removeExtra("DownloadUrls");

		} else if (intent.hasExtra("DownloadPaused")) {

			// A paused download resumes at once from the bundled media list, without asking.
			String[] additionalMedia = mResources.getStringArray(R.array.additionalMedia);
			String[] downloadLinks = new String[additionalMedia.length + 1];
			downloadLinks[0] = "audio"; // first entry is the download type, not a URL

			try {
				for (int i = 1; i < downloadLinks.length; i++) {
					downloadLinks[i] = URLDecoder.decode(additionalMedia[i - 1], "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			downloadFileTask = new DownloadFileTask(this, true);
			downloadFileTask.execute(downloadLinks);
		}
	}

	/**
	 * Shows a Dialog asking the user confirmation to start the download
	 *
	 * @param downloadLinks
	 */
	private void showDownloadFilesDialog(final String[] downloadLinks) {

		// A call made while the dialog is open is ignored, and the links of that call are dropped.
		if (downloadFilesDialog == null || !downloadFilesDialog.isShowing()) {

			SharedPreferences prefs = MainActivity.this.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);

			String msg;

			// Only the presence of DownloadPaused matters, not its value.
			if (prefs.contains("DownloadPaused")) {
				msg = mResources.getString(R.string.download_audio_continue_msg);
			} else {
				msg = mResources.getString(R.string.download_audio_start_msg);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Yes starts a new task with these links and clears
									// DontAskAgain.
									downloadFileTask = new DownloadFileTask(MainActivity.this, true);
									downloadFileTask.execute(downloadLinks);
									dialog.dismiss();

									SharedPreferences prefs = MainActivity.this.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
									SharedPreferences.Editor prefEditor = prefs.edit();
									prefEditor.remove("DontAskAgain");
									prefEditor.commit();
								}
							}
					)
					.setNeutralButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();

									SharedPreferences prefs = MainActivity.this.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
									SharedPreferences.Editor prefEditor = prefs.edit();
									// No sets DontAskAgain, which stops the prompt on later
									// launches; the info menu can still open this dialog.
									prefEditor.putBoolean("DontAskAgain", true);
									prefEditor.commit();
								}
							}
					)
					.setNegativeButton(R.string.later,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
									Toast.makeText(MainActivity.this, R.string.download_next_chance_hint, Toast.LENGTH_LONG).show();
									SharedPreferences prefs = MainActivity.this.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
									SharedPreferences.Editor prefEditor = prefs.edit();
									// Later clears DontAskAgain so the next launch asks again.
									prefEditor.remove("DontAskAgain");
									prefEditor.commit();
								}
							}
					);
			downloadFilesDialog = builder.create();
			downloadFilesDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		// mBtnInfo is the only view registered with this listener.
		if (v == mBtnInfo) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.more);

			CharSequence[] menuItems;
			String[] mediaFiles;

			try {
				mediaFiles = mResources.getStringArray(R.array.additionalMedia);

				// The download entry appears only when media exists and the audio guide is
				// included. It always takes the last slot, after the titles in HashMap key order,
				// which is not insertion order.
				if (mediaFiles != null && mediaFiles.length > 0 && AppProperties.includeAudioGuide()) {
					menuItems = new CharSequence[menuMoreUris.size() + 1];

					menuItems[menuItems.length - 1] = mResources.getString(R.string.download_audio_title);

					int i = 0;
					for (final String title : menuMoreUris.keySet()) {
						menuItems[i] = title;
						i++;
					}

				} else {
					menuItems = menuMoreUris.keySet().toArray(new CharSequence[menuMoreUris.size()]);
				}

			} catch (Resources.NotFoundException e) {
				// Without the media array only the menuMoreUris titles are listed, and mediaFiles
				// is null.
				menuItems = menuMoreUris.keySet().toArray(new CharSequence[menuMoreUris.size()]);
				mediaFiles = null;
			}

			final CharSequence[] items = menuItems;
			final String[] additionalMedia = mediaFiles;

			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// The download entry has no URI in menuMoreUris, so it is recognised by its
					// title instead.
					String uri = menuMoreUris.get(items[item].toString());
					String name = items[item].toString();

					if (name.equals(mResources.getString(R.string.download_audio_title))) {

						SharedPreferences prefs = MainActivity.this.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor prefEditor = prefs.edit();
						// Removing DownloadPaused makes the dialog show the start message rather
						// than the continue message.
						prefEditor.remove("DownloadPaused");
						prefEditor.commit();

						String[] downloadLinks = new String[additionalMedia.length + 1];
						downloadLinks[0] = "audio"; // first entry is the download type, not a URL

						try {
							for (int i = 1; i < downloadLinks.length; i++) {
								downloadLinks[i] = URLDecoder.decode(additionalMedia[i - 1], "UTF-8");
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						showDownloadFilesDialog(downloadLinks);
						dialog.dismiss();

					} else if (uri != null) {
						Intent i = NavigationItemsHelper.getIntentFromUri(MainActivity.this, uri, name);
						// Nothing opens when the helper returns null.
						if (i != null) {
							startActivity(i);
						}

					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Message Dialog for the app has been started for the first time
	 */
	private void showIntroDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(R.string.app_start_message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
						}
				)
				.setNeutralButton(R.string.Dialog_nie_mehr_zeigen,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();

								SharedPreferences prefs = MainActivity.this.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
								SharedPreferences.Editor prefEditor = prefs.edit();
								prefEditor.putBoolean("showIntro", false);
								prefEditor.commit();
							}
						}
				);
		AlertDialog introDialog = builder.create();
		introDialog.show();
	}

	/**
	 * Subklasse um AsyncTask für Menu-Updates und AsyncTask.executeOnExecutor ab API 11 zu verwenden
	 */
	private class UpdateTask extends AsyncTask<Boolean, Void, Void> {

		/**
		 * From Honeycomb onward the task runs on the thread pool; older versions fall back to
		 * plain execute.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void executeWrapped(Boolean... params) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onProgressUpdate(Void... update) {
			//Do nothing
		}

		@Override
		protected Void doInBackground(Boolean... params) {

			// Top tips are refreshed in both modes. Each tree is reloaded into memory only when
			// updateCatTree returns true and the window has focus.
			if (mApiV2.updateCatTree(MainActivity.this, TreeType.TOPTIP) && hasWindowFocus()) {
				mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.TOPTIP);
			}

			// true means top tips only; false also runs the full refresh below.
			Boolean updateTopTippsOnly = params[0];
			if(!updateTopTippsOnly){

				List<NavigationItem> dynamicMenus = AppProperties.getNavigationMenu().getAllNavigationItemsStartingWithUri("menu://dynamicMenu/");
				for (NavigationItem dynamicMenu : dynamicMenus) {
					String menuId = dynamicMenu.getUri().replace("menu://dynamicMenu/", "");
					mApi.updateAndSaveDynamicMenu(menuId);
				}

				if (mApiV2.updateCatTree(MainActivity.this, TreeType.POI) && hasWindowFocus()) {
					mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.POI);
				}

				if (mApiV2.updateCatTree(MainActivity.this, TreeType.TOUR) && hasWindowFocus()) {
					mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.TOUR);
				}

				if (mApiV2.updateCatTree(MainActivity.this, TreeType.SKIRESORT) && hasWindowFocus()) {
					mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.SKIRESORT);
				}

				// Update region tree
				if (AppProperties.includeRegionFilter() || AppProperties.includeWhatWhereFilter()) {
					Log.d(getClass(), "updateAndSaveRegionTree " + mApi.updateAndSaveRegionTree());
				}
			}

			return null;
		}
	}

	@Override
	protected int getBackgroundImageResId() {
		return SeasonalUtils.getMainBackgroundId();
	}

	@Override
	@SuppressWarnings("unchecked")
	public NavigationItem getNavigationMenu() {
		return AppProperties.getNavigationMenu();
	}

	@Override
	public float getMarginTop() {
		// The string resource must parse as a float, or parseFloat throws NumberFormatException.
		return Float.parseFloat(getResources().getString(R.string.mainlist_margin_top_percent));
	}

	@Override
	public float getMarginBottom() {
		return Float.parseFloat(getResources().getString(R.string.mainlist_margin_bottom_percent));
	}

	@Override
	public MenuLayoutType getLayoutType() {
		return MenuLayoutType.getMenuLayoutType();
	}

	@Override
	public boolean alignBackgroundImageOnTop() {
		return AppProperties.alignBackgroundImageOnTop();
	}


	@Override
	public int getTableDividerColorId() {
		return R.color.table_divider_color;
	}

}
