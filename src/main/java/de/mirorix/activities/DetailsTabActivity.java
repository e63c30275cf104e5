/*
 * Shows one tour or point of interest in a tabbed screen, identified either by a deep-link URI or
 * by intent extras carrying id, type and header text. onCreate builds the tabs from a
 * resource-defined order and then starts LoadElementTask. That task reads the object from the
 * internal cache, or from the web when the cache is missing or too old for the update policy. It
 * also fills in the linked objects and weather on a background thread, then hands the result to
 * the tab fragments. The loaded object is stored in currentObjectData, which the menu, gallery,
 * offline-saving and media-player code all read afterwards. An optional audio or video guide is
 * backed by a file on external storage, a MediaPlayer, a MediaPlayerThread that drives the seek
 * bar, and a bound LocalService that gets the multimedia POIs.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.WebUtils;
import de.mirorix.application.AppProperties;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.DetailsWebViewFragment;
import de.mirorix.fragments.GalleryFragment;
import de.mirorix.fragments.IDetailsFragment;
import de.mirorix.fragments.IDetailsFragment.DetailsTabType;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.fragments.TabListener;
import de.mirorix.location.LocalService;
import de.mirorix.location.LocalServiceConnector;
import de.mirorix.location.LocalServiceOptions;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.Pois;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.Weather;
import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.saveoffline.ISaveOfflineListener;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.tracing.UsageTracing;
import de.mirorix.utils.DetailsMenuHelper;
import de.mirorix.utils.IImageHolder;
import de.mirorix.utils.Log;
import de.mirorix.utils.MediaPlayerThread;
import de.mirorix.utils.OrientationUtils;
import de.mirorix.utils.ProgressTimer;
import de.mirorix.views.MediaPlayerView;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

/**
 * Activity hosting the details tabs; it also acts as the map container holder, click listener for
 * the media-player buttons, global tab listener, image source for comment galleries and starter of
 * offline saving.
 */
public class DetailsTabActivity extends SherlockFragmentActivity implements BaseMapFragment.MapFragmentContainerHolder,
                                                             View.OnClickListener, ActionBarManager.GlobalTabListener,
                                                             IImageHolder, IOfflineSaver {

  /* activity arguments */
  public static final String EXTRA_ORIENTATION_PORTRAIT = "orientation_portrait";

  /**
   * Id of the shown object; it is also the cache key and web request id used by LoadElementTask,
   * so every reload in onActivityResult reuses it.
   */
  private String                    mObjectId;
  /**
   * Object type string; it picks the tour or POI tab order, gates the lifts tab, and makes
   * skiresort objects default to the STRICT update policy.
   */
  private String                    mObjectType;
  private String                    mHeaderText;
  /**
   * Null until the first successful load in onPostExecute; the media-player, gallery and
   * offline-saving methods dereference it without a check, so they must only run after loading.
   */
  private DetailedTourOrPoi         currentObjectData;
  private MediaPlayerView           mMediaPlayerView;
  private MediaPlayer               mMediaPlayer;
  /**
   * Set to true by prepareMediaPlayer once the media file is found, and never set back to false in
   * this class, so onResume rebuilds the player after onStop has released it.
   */
  private boolean                   mMediaPlayerInitialized = false;
  private MediaPlayerThread         mMediaPlayerThread;
  private LoadElementTask           mLoadElementTask;
  private DownloadFileTask          mDownloadFileTask;
  private SaveContentsTask          mSaveContentsTask;
  /**
   * Kept so onDestroy can unbind the LocalService that initLocalServiceConnector bound.
   */
  private LocalServiceConnector     localServiceConnector;
  private ActionBarManager mActionBarManager;
  private OAApiV1                   mApi;

  @Override
  public void onCreate(Bundle instanceState) {
    super.onCreate(instanceState);
    // FEATURE_INDETERMINATE_PROGRESS
    requestWindowFeature(5L);
    setContentView(R.layout.details_tabactivity);
    mApi = OAApiV1.instance(this);

    // A deep-link URI takes precedence over the extras; in that branch the header text stays null,
    // so the title is later set from the loaded object.
    if (getIntent().getData() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      Uri data = getIntent().getData();
      // Typ ist der Host der URL, die ID das erste Pfadsegment
      mObjectType = data.getHost();
     
      List<String> params = data.getPathSegments();
      if (params.size() > 0) {
        mObjectId = params.get(0);
      }else{
        mObjectId = "";
      }
      LocationManagement.instance();
    } else {
      mHeaderText = getIntent().getStringExtra("headerText");
      mObjectId = getIntent().getStringExtra("objectId");
      mObjectType = getIntent().getStringExtra("objectType");
    }

    // The location is restored only when the shared static location is empty, for example after
    // the process was recreated, so a fresher live location is never overwritten by the saved one.
    if (instanceState != null && LocationManagement.CURRENT_LOCATION == null) {
      double[] loc = instanceState.getDoubleArray("currentLocation");
      if (loc != null) {
        Location current = new Location("current");
        // The saved array is [latitude, longitude] in the order written by onSaveInstanceState.
        current.setLatitude(loc[0]);
        current.setLongitude(loc[1]);
        LocationManagement.CURRENT_LOCATION = current;
      }
    }

    // The tab manager must exist before createAndAddTabs, which registers every tab with it;
    // LoadElementTask later reads its fragment tags.
    mActionBarManager= new ActionBarManager(this);
    createAndAddTabs();
 

    if (mHeaderText != null) {
      getSupportActionBar().setTitle(mHeaderText);
    }

    // Erzwinge Portrait-Orientierung
    if (getIntent().getBooleanExtra(EXTRA_ORIENTATION_PORTRAIT, false)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      OrientationUtils.resetActivityToAutoOrientation(this, 5000L);
    }

    // Loading is started last so the tabs and action bar it updates in onPostExecute already
    // exist.
    mLoadElementTask = new LoadElementTask();
    mLoadElementTask.executeWrapped(mObjectId);

  }
  
  /**
   * Builds one action bar tab per recognised key in the tour or POI tab-order resource, keeping
   * the resource order, then picks the initial tab from the intent. Keys that fromAlpBuilderKey
   * cannot map give null and are skipped. Each tab is tagged with its enum name, which is why
   * later lookups by tag use DetailsTabType names.
   */
  private void createAndAddTabs() {

    Resources res = this.getResources();
    String[] tabOrder;

    if ((mObjectType != null) && (DetailedTourOrPoiType.isTour(mObjectType))) {

      tabOrder = res.getStringArray(R.array.tab_order_details_tour);

    } else {

      tabOrder = res.getStringArray(R.array.tab_order_details_poi);
    }

    if ((tabOrder != null) && (tabOrder.length > 0)) {
      for (int i = 0; i < tabOrder.length; i++) {
        DetailsTabType tt = DetailsTabType.fromAlpBuilderKey(tabOrder[i]);
        if (tt != null) {
          Bundle tabArgs= new Bundle();

          switch (tt) {
            case DETAILS:
              // The web-view fragment reads this argument to know which of its content variants
              // (details, profile, offline, lifts) to render; the gallery and map tabs need no
              // such argument.
              tabArgs.putString("IDetailsFragment-tabtype", tt.name());
              mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Details),
                                                     new TabListener<DetailsWebViewFragment>(this, tt.name(),
                                                     DetailsWebViewFragment.class, tabArgs));
              break;
            case IMAGES:
              mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Bilder),
                                                    new TabListener<GalleryFragment>(this, tt.name(), GalleryFragment.class));
              break;
            case MAP:

              mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Karte),
                                                     new TabListener<MapFragmentContainer>(this, tt.name(),
                                                     MapFragmentContainer.class));

              break;
            case ELEVATIONPROFILE:
              tabArgs.putString("IDetailsFragment-tabtype", tt.name());
              mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Profil),
                                                     new TabListener<DetailsWebViewFragment>(this, tt.name(),
                                                     DetailsWebViewFragment.class, tabArgs));
              break;

            case OFFLINE:
              tabArgs.putString("IDetailsFragment-tabtype", tt.name());
              mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Offline),
                                                         new TabListener<DetailsWebViewFragment>(this, tt.name(),
                                                         DetailsWebViewFragment.class, tabArgs));
              break;

            case LIFTS:
             // The lifts tab is added only for skiresort objects even when the tab order lists it,
             // so other types never show it.
             if ((mObjectType != null) && (mObjectType.equals(DetailedTourOrPoiType.skiresort.name()))) {
               tabArgs.putString("IDetailsFragment-tabtype", tt.name());               
               mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(getString(R.string.Lifte_Pisten)),
                                                                 new TabListener<DetailsWebViewFragment>(this,
                                                                 tt.name(), DetailsWebViewFragment.class, tabArgs));
             }

              break;

            default:
              break;
          }
        }

      }
    }
    
    this.mActionBarManager.init(getSupportActionBar());
    this.mActionBarManager.setGlobalTabListener(this);

    // A forced key shows just that one tab and hides navigation. The key is first tried as a tab
    // tag (an enum name); if that tab is absent, it is translated from the builder key form.
    // Example: a builder key that maps to IMAGES becomes the tag "IMAGES". If neither form names a
    // shown tab, nothing is selected or hidden.
    if (getIntent().getStringExtra("forcedSingleTabKey") != null) {
      String forceTabKey = getIntent().getStringExtra("forcedSingleTabKey");

      if (!mActionBarManager.containsAndShowsABNavigationItem(getSupportActionBar(), forceTabKey)) {
        DetailsTabType dTabType = DetailsTabType.fromAlpBuilderKey(forceTabKey);
        if (dTabType != null) {
          forceTabKey = dTabType.name();
        }
      }

      if (mActionBarManager.containsAndShowsABNavigationItem(getSupportActionBar(), forceTabKey)) {
        mActionBarManager.selectNavigationItem(getSupportActionBar(), forceTabKey);
        mActionBarManager.hideNavigation(getSupportActionBar());
      }

    } else if (getIntent().getStringExtra("startTabKey") != null) {
      String startTabKey = getIntent().getStringExtra("startTabKey");

      if (!mActionBarManager.containsAndShowsABNavigationItem(getSupportActionBar(), startTabKey)) {
        DetailsTabType dTabType = DetailsTabType.fromAlpBuilderKey(startTabKey);
        if (dTabType != null) {
          startTabKey = dTabType.name();
        }
      }

      if (mActionBarManager.containsAndShowsABNavigationItem(getSupportActionBar(), startTabKey)) {
        mActionBarManager.selectNavigationItem(getSupportActionBar(), startTabKey);
      }
    } else {
      // Without either extra, the first tab in resource order is selected.
      getSupportActionBar().setSelectedNavigationItem(0);
    }

  }

  /**
   * How old cached data may be before LoadElementTask ignores it and loads from the web.
   */
  public enum UpdatePolicy {
    NONE,     // Egal wie alt
    MODERATE, // Maximal eine Woche alt
    STRICT    // Maximal eine Stunde alt
  }

  /**
   * An explicit "updatePolicy" extra always wins; an extra that is not an enum name falls back to
   * NONE. Without the extra, skiresort objects get STRICT because their lift data changes often,
   * and all other types get NONE.
   */
  private UpdatePolicy estimateUpdatePolicy() {
    UpdatePolicy u = UpdatePolicy.NONE;

    if (getIntent().hasExtra("updatePolicy")) {
      try {
        u= UpdatePolicy.valueOf(getIntent().getStringExtra("updatePolicy"));
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
        u= UpdatePolicy.NONE;
      }
    } else if ((mObjectType != null) && (mObjectType.equals(DetailedTourOrPoiType.skiresort.name()))) {
      u= UpdatePolicy.STRICT;
    }

    return u;
  }

  @Override
  public void onSaveInstanceState(Bundle instanceState) {
    // Only the coordinates are saved; onCreate rebuilds a Location from them with the provider
    // name "current".
    if (LocationManagement.CURRENT_LOCATION != null) {
      double[] loc = { LocationManagement.CURRENT_LOCATION.getLatitude(),
                       LocationManagement.CURRENT_LOCATION.getLongitude() };

      instanceState.putDoubleArray("currentLocation", loc);
    }

    super.onSaveInstanceState(instanceState);
  }

  @Override
  public void onBackPressed() {
		super.onBackPressed();
	}
  
  
  

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // After onStop released the player, the still-set initialized flag makes this rebuild it.
    // Audio is preferred over video when both are present, matching initMediaPlayer and onClick.
    if ((AppProperties.includeAudioGuide() || AppProperties.includeVideoGuide()) && mMediaPlayerInitialized) {
      String filename;
      if (currentObjectData.getAudio() != null) {
        filename = currentObjectData.getAudio();
      } else {
        filename = currentObjectData.getVideo();
      }
      // Verarbeitung von Dateien mit < bzw > im Namen
      try {
        // The name is URL-encoded and "+" is turned into "%20" to match the stored file name.
        // Example: "a b<c>.mp3" encodes to "a+b%3Cc%3E.mp3" and becomes "a%20b%3Cc%3E.mp3". A
        // literal "+" in the name was already encoded as %2B, so the replace does not touch it.
        prepareMediaPlayer(URLEncoder.encode(filename, "utf-8").replace("+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$
      } catch (Exception ex) {
        // prepareMediaPlayer throws when the file is not on external storage; the dialog then
        // offers to download it.
        showMissingMultimediaFileDialog(filename);
      }
    }
  }

  @Override
  public void onStop() {
    // Releasing the player also stops its MediaPlayerThread; the initialized flag stays true so
    // onResume can prepare it again.
    if (AppProperties.includeAudioGuide() && mMediaPlayerInitialized) {
      releaseMediaPlayer();
    }
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The load task is cancelled with interruption, while the download and save tasks are allowed
    // to finish their current work; all three references are cleared.
    if (mLoadElementTask != null) {
      mLoadElementTask.cancel(true);
      mLoadElementTask = null;
    }

    if (mDownloadFileTask != null) {
      mDownloadFileTask.cancel(false);
      mDownloadFileTask = null;
    }

    if (mSaveContentsTask != null) {
      mSaveContentsTask.cancel(false);
      mSaveContentsTask = null;
    }

    if ((localServiceConnector != null) && (localServiceConnector.isBoundToService())) {
      unbindService(localServiceConnector);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Log.e(getClass(), "ONCREATEOPTIONSMENU");
    // The details menu is inflated only once data exists; onPostExecute calls
    // supportInvalidateOptionsMenu after loading, which runs this again.
    if (currentObjectData != null) {
      super.getSupportMenuInflater().inflate(R.menu.detailstabactivity_menu, menu);

      Log.e(getClass(), "CurrentObjectData != null ");

    }

    return super.onCreateOptionsMenu(menu);
 
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // DetailsMenuHelper decides item visibility from the loaded object, which may still be null
    // before loading finishes.
    DetailsMenuHelper.onPrepareOptionsMenu(this, currentObjectData, menu);

    // "Mehr" nur anzeigen wenn Untermenü Einträge hat, sonst würde Bild sichtbar werden, ohne dass sich etwas öffnet
    MenuItem moreItem = menu.findItem(R.id.details_submenu_mehr);
    if ((moreItem != null) && (moreItem.hasSubMenu())) {
      SubMenu submenu = moreItem.getSubMenu();
      moreItem.setVisible(submenu.hasVisibleItems());
    }
    
    Log.e(getClass(), "ONPREPAREOPTIONSMENU, MenuSize: "+menu.size());
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up navigation is handled first, but the result comes only from DetailsMenuHelper, so the Up
    // item's handling does not decide the return value.
    this.mActionBarManager.handleHomeAsUp(item);
    return DetailsMenuHelper.onOptionsItemSelected(this, currentObjectData, item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // These two request codes reload the object on RESULT_OK so newly created content appears; the
    // task reference is replaced and the old task is not cancelled.
    if ((requestCode == 432) || (requestCode == 434)) {
      if (resultCode == RESULT_OK) {
        Log.i(getClass(), "forced refreshing data after new condition or comment was created");
        mLoadElementTask = new LoadElementTask();
        mLoadElementTask.executeWrapped(mObjectId);
      }
    } else if (requestCode == 433) {
      if (resultCode == RESULT_OK) {
        if (data != null && data.getBooleanExtra("FORCE_REFRESH", false)) {
          Log.i(getClass(), "forced refreshing data after details view closed");
          mLoadElementTask = new LoadElementTask();
          mLoadElementTask.executeWrapped(mObjectId);
        }
      }
    }
  }

  // IImageHolder
  @Override
  public String[] getCommentImagesForGalleryPager(int position) {
    // position indexes the loaded object's comment list and must be in range; the returned ids
    // keep the gallery image order of that comment.
    Comment currentComment = currentObjectData.getComments().get(position);
    String[] idList = new String[currentComment.getGalleryImages().size()];

    for (int i = 0; i < currentComment.getGalleryImages().size(); i++) {
      idList[i] = currentComment.getGalleryImages().get(i).getId();
    }

    return idList;
  }

  @Override
  public String[] getCommentImageDescriptionsForGalleryPager(int position) {
    // Mirrors getCommentImagesForGalleryPager so that ids and descriptions line up index by index
    // for the same comment.
    Comment currentComment = currentObjectData.getComments().get(position);
    String[] imageDescriptionList = new String[currentComment.getGalleryImages().size()];

    for (int i = 0; i < currentComment.getGalleryImages().size(); i++) {
      imageDescriptionList[i] = currentComment.getGalleryImages().get(i).getDescription();
    }

    return imageDescriptionList;
  }

  @Override
  public void startOfflineSaving() {
    startOfflineSaving(null);
  }

  @Override
  public void startOfflineSaving(ISaveOfflineListener listener) {
    // Marks the object as checked before saving; any previous save task is cancelled without
    // interruption and replaced, so only the newest task keeps a reference.
    currentObjectData.setCheckedInListView(true);
    if (mSaveContentsTask != null) {
      mSaveContentsTask.cancel(false);
    }
    mSaveContentsTask = new SaveContentsTask(DetailsTabActivity.this);
    mSaveContentsTask.setListener(listener);
    mSaveContentsTask.executeWrapped(currentObjectData);
  }

  /**
   * Loads the detailed object off the UI thread, completes its linked objects, and on the UI
   * thread updates title, tabs, media player, menu and the visible fragment, or shows an error
   * dialog that closes the activity.
   */
  private class LoadElementTask extends AsyncTask<Object, Object, DetailedTourOrPoi> {

    private ProgressTimer  progressTimer;
    private ProgressDialog progressDialog;

    public void executeWrapped(Object... params) {
      // From Honeycomb on, plain execute runs AsyncTasks one after another, so the thread-pool
      // executor lets this load run in parallel with other tasks.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
      } else {
        execute(params);
      }
    }

    @Override
    protected void onPreExecute() {
      // The progress dialog appears only if loading takes longer than 400 ms; quick cache hits
      // finish before the timer fires and show no dialog.
      progressTimer = new ProgressTimer();
      progressTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          DetailsTabActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Locking on the timer makes showing the dialog and onPostExecute's
              // cancel-and-dismiss exclusive, so a dialog cannot appear after the result has
              // arrived.
              synchronized (progressTimer) {
                if (!progressTimer.isCancelled() && !isFinishing()) {
                  progressDialog = ProgressDialog.show(DetailsTabActivity.this, "",
                          getString(R.string._Wird_geladen_____), true, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                              arg0.dismiss();
                              finish();
                            }
                          });
                }
              }
            }
          });
        }
      }, 400L);
    }

    @Override
    protected DetailedTourOrPoi doInBackground(Object... params) {
      final String objectId = (String) params[0];
      DetailedTourOrPoi tmpObjectData = null;
      // Example under STRICT: data extracted two hours ago is 7,200,000 ms old, more than
      // 3,600,000, so an IOException is thrown and the catch loads from the web. The weekly limit
      // is 604,800,000 ms, which still fits in an int.
      UpdatePolicy updatePolicy = estimateUpdatePolicy();

      try {
        // Any exception from the cache read or the age check falls through to the web load in the
        // catch block.
        tmpObjectData = mApi.receiveDetailedGsonFromInternalStorage(objectId);
        switch (updatePolicy) {
          case MODERATE:
            // Maximal eine Woche alt
            if ((System.currentTimeMillis() - tmpObjectData.getExtractionTime()) > (1000 * 60 * 60 * 24 * 7)) {
              throw new IOException("Cache version out of date. Update policy is " + updatePolicy.name());
            }
            break;
          case STRICT:
            // Maximal eine Stunde alt
            if ((System.currentTimeMillis() - tmpObjectData.getExtractionTime()) > (1000 * 60 * 60)) {
              throw new IOException("Cache version out of date. Update policy is " + updatePolicy.name());
            }
            break;
          case NONE:
          default:
            break;
        }

        // Aktualisiere diese Daten im Hintergrund
        new Thread(new Runnable() {
          @Override
          public void run() {
            Set<DetailedTourOrPoi> detailedList = mApi.receiveDetailedTourOrPoisFromWeb(objectId);
            if ((detailedList != null) && (detailedList.size() > 0)) {
              DetailedTourOrPoi detailedData = detailedList.iterator().next();
              if (detailedData != null) {
                mApi.cacheDetailedGsonToInternalStorage(objectId, 0, detailedData);
              }
            }
          }
        }).start();

        Log.d(getClass(), "PopulateTourTemplateTask: recieved detailData from InternalStorage, "
                + "updateThread started.");
      } catch (Exception e) {
        e.printStackTrace();

        // Sonst lade ein Element per Id
        Set<DetailedTourOrPoi> detailedList = mApi.receiveDetailedTourOrPoisFromWeb(objectId);
        if ((detailedList != null) && (detailedList.size() > 0)) {
          tmpObjectData = detailedList.iterator().next();
        }

        if (tmpObjectData != null) {
          Log.d(getClass(), "PopulateTourTemplateTask: recieved detailData from web");
          mApi.cacheDetailedGsonToInternalStorage(objectId, 0, tmpObjectData);
        }
      }

      // Falls Mehrmedia Guide oder Video Guide verfügbar wird geprüft ob POI Audio gespeichert ist
      if ((tmpObjectData != null) && (AppProperties.includeAudioGuide() || AppProperties.includeVideoGuide())) {
        Log.e(getClass(), "Getting mmPois");
        Set<TourOrPoi> mmPois = getAndCacheMultimediaPois(tmpObjectData);
        initLocalServiceConnector(mmPois);
      }

      // Each complete step checks for null itself, so these calls are no-ops when loading failed.
      completeConditions(tmpObjectData);
      completeRelatedObjects(tmpObjectData);
      completeTourRecommendations(tmpObjectData);
      completeTransitTours(tmpObjectData);
      completeAccessTours(tmpObjectData);
      completeWeather(tmpObjectData);

      // Call onNewDetailedDataAsync for all existing tab fragments.
      // onNewDetailedData of IDetailsFragment is called in onPostExecute which is run
      // on UI-Thread and therefore must wait until the UI becomes available.
    
      List<String> fragmentKeys= mActionBarManager.getFragmentsTags();
      Log.e(getClass(), "Trying to invoke onNewDetailedDataAsync for "+fragmentKeys.size()+" fragments.");
      for (String fragmentKey: fragmentKeys) {  
        Fragment f= getSupportFragmentManager().findFragmentByTag(fragmentKey);
        if((f!=null) && (f instanceof IDetailsFragment)){
          Log.e(getClass(), "onNewDetailedDataAsync called for Fragment with tag "+fragmentKey);
          ((IDetailsFragment)f).onNewDetailedDataAsync(tmpObjectData);
        }
        else{
          Log.e(getClass(), "onNewDetailedDataAsync NOT called for Fragment with tag "+fragmentKey);
        }
        
      }
      

      return tmpObjectData;
    }

    @Override
    protected void onPostExecute(DetailedTourOrPoi result) {
      // Stops the delayed dialog from appearing and dismisses it if it is already shown, under the
      // same lock as the timer task.
      synchronized (progressTimer) {
        progressTimer.cancel();
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }

      if (result != null) {
        currentObjectData = result;

        // The title is replaced only when it is empty, null or still the app name, so a header
        // text from the intent is kept.
        if ((getSupportActionBar().getTitle() == null) || (getSupportActionBar().getTitle().length() == 0)
                || (getSupportActionBar().getTitle().equals(getString(R.string.app_name)))) {
          getSupportActionBar().setTitle(currentObjectData.getTitle());
        }

        organizeTabs();

        // The player is set up when the enabled guide type has a file: audio needs the audio-guide
        // setting, video needs the video-guide setting.
        if ((AppProperties.includeAudioGuide() && currentObjectData.getAudio() != null)
                || (AppProperties.includeVideoGuide() && currentObjectData.getVideo() != null)) {
          initMediaPlayer();
        }

        supportInvalidateOptionsMenu();

        // Notify the currently shown fragment about the new data
        IDetailsFragment activeFragment = (IDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        if (activeFragment != null) {
          activeFragment.onNewDetailedData(currentObjectData);
        }

        // Usage tracing skips gpxtrack and routingTour objects.
        if (AppProperties.enableTracing()
                && !(currentObjectData.getType().equals(DetailedTourOrPoiType.gpxtrack.name()))
                && !(currentObjectData.getType().equals(DetailedTourOrPoiType.routingTour.name()))) {
          UsageTracing.instance().onLoadedObject(UsageTracing.AspectX.DETAIL, currentObjectData.getId());
        }

      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(DetailsTabActivity.this);
        builder.setTitle(getString(R.string.Verbindungsfehler))
                .setMessage(getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_))
                .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    finish();
                  }
                });
        AlertDialog alert = builder.create();
        alert.show();
      }
    }

    /**
     * Hides the images tab when the object has no images and the profile tab when it has no
     * elevation profile; the tabs were created earlier regardless of content.
     */
    private void organizeTabs() {

      if ((currentObjectData.getImages() == null) || (currentObjectData.getImages().getImage() == null)
              || (currentObjectData.getImages().getImage().size() <= 0)) {
        mActionBarManager.hideABNavigationItem(getSupportActionBar(), DetailsTabType.IMAGES.name());
      }

      if (currentObjectData.getElevationProfile() == null) {
        mActionBarManager.hideABNavigationItem(getSupportActionBar(), DetailsTabType.ELEVATIONPROFILE.name());
      }

    }

    /**
     * Collects the object's POIs that carry audio or video, caching them on the way. Each POI id
     * is looked up in the cache; cached ids go to an update list and uncached ones to a load list,
     * both comma separated. Example: ids 1, 2, 3 with only 1 cached give load list "2,3" and
     * update list "1". The load list is fetched in one web request; every fetched element is
     * cached, but only those with audio or video are kept. Cached ones with media are added too.
     * Returns null when the object, its POI container or its list is null.
     */
    private Set<TourOrPoi> getAndCacheMultimediaPois(DetailedTourOrPoi currentObjectData) {
      Pois pois = null;
      ArrayList<Pois.Poi> poiList = null;
      if (currentObjectData != null) {
        pois = currentObjectData.getPois();
      } else {
        return null;
      }

      if (pois != null) {
        poiList = pois.getPoi();
      } else {
        return null;
      }

      if (poiList != null) {
        String id;
        String listToLoad;
        StringBuffer bufferLoad = new StringBuffer();
        String listToUpdate;
        StringBuffer bufferUpdate = new StringBuffer();
        DetailedTourOrPoi tmpCachedObject;
        Set<DetailedTourOrPoi> elements = null;
        Set<DetailedTourOrPoi> cacheElements = new HashSet<DetailedTourOrPoi>();
        
        for (int i = 0; i < poiList.size(); i++) {
          Pois.Poi tmp = poiList.get(i);
          if (tmp != null) {
            id = tmp.getId();
            if (id != null) {
              try {
                tmpCachedObject = mApi.receiveDetailedGsonFromInternalStorage(id);
                // Cached POIs go on the update list whether or not they have media; only those
                // with media count towards the result.
                if ((tmpCachedObject.getAudio() != null) || (tmpCachedObject.getVideo() != null)) {
                  cacheElements.add(tmpCachedObject);
                }
                bufferUpdate.append(id);
                bufferUpdate.append(",");  
              } catch (Exception e) {
                bufferLoad.append(id);
                bufferLoad.append(",");
              }
            }
          }
        }

        listToLoad = bufferLoad.toString();
        // Drops the trailing comma left by the append loop.
        if (listToLoad.endsWith(",")) {
          listToLoad = listToLoad.substring(0, listToLoad.length() - 1);
        }

        if (listToLoad.length() > 0) {
          elements = mApi.receiveDetailedTourOrPoisFromWeb(listToLoad);
        }

        if ((elements != null) && (elements.size() > 0)) {
          HashSet<DetailedTourOrPoi> toRemove = new HashSet<DetailedTourOrPoi>();
          Iterator<DetailedTourOrPoi> iter = elements.iterator();
          while (iter.hasNext()) {
            DetailedTourOrPoi element = iter.next();
            if (element != null) {
              // Fetched elements without media are still cached before removal, so later cache
              // lookups find them.
              if ((element.getAudio() == null)&&(element.getVideo() == null)) {
                toRemove.add(element);
              }
              mApi.cacheDetailedGsonToInternalStorage(element.getId(), 0, element);
            } else {
              toRemove.add(element);
            }
          }
          elements.removeAll(toRemove);
        }else{
          elements = new HashSet<DetailedTourOrPoi>();
        }
        elements.addAll(cacheElements);

        listToUpdate = bufferUpdate.toString();
        if (listToUpdate.endsWith(",")) {
          listToUpdate = listToUpdate.substring(0, listToUpdate.length() - 1);
        }

          final String s = listToUpdate;
          // The cached POIs are refreshed from the web in a separate thread; the returned set
          // already uses the cached versions.
          new Thread(new Runnable() {
            @Override
            public void run() {            
              Set<DetailedTourOrPoi> updateElements= mApi.receiveDetailedTourOrPoisFromWeb(s);
              mApi.cacheDetailedGsonsToInternalStorage(updateElements, 0);
            }
          }).start();

          // Transform Set<DetailedTourOrPoi> to Set<TourOrPoi>
          Set<TourOrPoi> voiceObjects = new HashSet<TourOrPoi>();
          // The set is copied into a Set of the supertype, since the Set type of DetailedTourOrPoi
          // objects is not assignable to a Set of TourOrPoi.
          Iterator<DetailedTourOrPoi> iter = elements.iterator();
          while (iter.hasNext()) {
            voiceObjects.add(iter.next());
          }
          
          return voiceObjects;
        }
      return null;
    }

    /**
     * Each complete method replaces a list of id-only placeholder objects with full objects
     * through loadAdditionalObjects, and only when the list is present and non-empty.
     */
    private void completeConditions(DetailedTourOrPoi tmpObjectData) {
      if ((tmpObjectData != null) && (tmpObjectData.hasConditions())) {
        tmpObjectData.setConditions(loadAdditionalObjects(tmpObjectData.getConditions()));
      }
    }

    private void completeRelatedObjects(DetailedTourOrPoi tmpObjectData) {
      if ((tmpObjectData != null) && (tmpObjectData.getRelatedObjects() != null)
              && (tmpObjectData.getRelatedObjects().size() > 0)) {
        tmpObjectData.setRelatedObjects(loadAdditionalObjects(tmpObjectData.getRelatedObjects()));
      }
    }

    private void completeTourRecommendations(DetailedTourOrPoi tmpObjectData) {
      if ((tmpObjectData != null) && (tmpObjectData.getTourRecommendations() != null)
              && (tmpObjectData.getTourRecommendations().size() > 0)) {
        tmpObjectData.setTourRecommendations(loadAdditionalObjects(tmpObjectData.getTourRecommendations()));
      }
    }

    private void completeTransitTours(DetailedTourOrPoi tmpObjectData) {
      if ((tmpObjectData != null) && (tmpObjectData.getMountainHut() != null)
              && (tmpObjectData.getMountainHut().getTransitTours() != null)
              && (tmpObjectData.getMountainHut().getTransitTours().size() > 0)) {
        tmpObjectData.getMountainHut().setTransitTours(
                loadAdditionalObjects(tmpObjectData.getMountainHut().getTransitTours()));
      }
    }

    private void completeAccessTours(DetailedTourOrPoi tmpObjectData) {
      if ((tmpObjectData != null) && (tmpObjectData.getMountainHut() != null)
              && (tmpObjectData.getMountainHut().getAccessTours() != null)
              && (tmpObjectData.getMountainHut().getAccessTours().size() > 0)) {
        tmpObjectData.getMountainHut()
                .setAccessTours(loadAdditionalObjects(tmpObjectData.getMountainHut().getAccessTours()));
      }
    }

    private void completeWeather(DetailedTourOrPoi tmpObjectData) {
      if (AppProperties.weatherEnabled() && (tmpObjectData != null)) {
        // The weather is fetched per object id when weather is enabled and stored on the object
        // before it reaches the fragments.
        Weather weather = OAApiV1.instance(DetailsTabActivity.this).getWeather(tmpObjectData.getId());
        tmpObjectData.setWeather(weather);
      }
    }

    /**
     * Fills each placeholder from the cache and collects the ids it cannot find. WebUtils turns
     * those ids into one or more request strings, each fetched from the web, cached, and appended.
     * The result holds the cached objects first, then the web ones in set order, so it does not
     * keep the input order; ids the web does not return are simply absent.
     */
    private ArrayList<TourOrPoi> loadAdditionalObjects(List<TourOrPoi> emptyDummies) {
      List<String> idList = new ArrayList<String>();
      ArrayList<TourOrPoi> fullObjects = new ArrayList<TourOrPoi>();

      for (TourOrPoi empty : emptyDummies) {
        try {
          TourOrPoi filled = mApi.receiveDetailedGsonFromInternalStorage(empty.getId());
          fullObjects.add(filled);
        } catch (Exception e) {
          // Nicht im Cache, wird anschließend aus dem Web geladen
          e.printStackTrace();
          idList.add(empty.getId());
        }
      }

      String[] requests = WebUtils.requestifyIdCollection(idList);
      for (int i = 0; i < requests.length; i++) {
        Set<DetailedTourOrPoi> missingTours = mApi.receiveDetailedTourOrPoisFromWeb(requests[i]);
        if ((missingTours != null) && (missingTours.size() > 0)) {
          mApi.cacheDetailedGsonsToInternalStorage(missingTours, 0);
          fullObjects.addAll(missingTours);
        }
      }

      return fullObjects;
    }
  }

  @Override
  public void onClick(View v) {
    // The play button toggles audio playback or, for video, opens a separate player activity; if
    // the file was not found, it offers the download instead.
    if (v == mMediaPlayerView.getPlayButton()) {
      String filename;
      if (currentObjectData.getAudio() != null) {
        filename = currentObjectData.getAudio();
      } else {
        filename = currentObjectData.getVideo();
      }

      if (mMediaPlayerInitialized) {
        if (currentObjectData.getAudio() != null) {
          if (mMediaPlayer.isPlaying()) {
            mMediaPlayerView.getPlayButton().setBackgroundResource(R.drawable.btn_play);
            // pauseMe, resumeMe and notify run while holding the thread's monitor, since
            // Object.notify requires that lock and the thread waits on the same object while
            // paused.
            synchronized (mMediaPlayerThread) {
              mMediaPlayerThread.pauseMe();
              mMediaPlayer.pause();
            }

          } else {
            mMediaPlayerView.getPlayButton().setBackgroundResource(R.drawable.btn_pause);
            synchronized (mMediaPlayerThread) {
              mMediaPlayerThread.resumeMe();
              mMediaPlayerThread.notify();
              mMediaPlayer.start();
            }
          }
        } else {
          // handle video-mmtype
          Intent i = new Intent(this, VideoViewActivity.class);
          // The video activity gets the unencoded file name, unlike prepareMediaPlayer, which
          // receives the URL-encoded form.
          i.putExtra("VIDEO_URI", filename);
          startActivity(i);
        }
      } else {
        showMissingMultimediaFileDialog(filename);
      }
    } else if (v == mMediaPlayerView.getBwdButton()) {
      if (mMediaPlayerInitialized) {
        // Jumps back 15 s, clamped at 0. Example: at 10,000 ms the target is -5,000, so playback
        // seeks to 0.
        int bwdPosition = mMediaPlayer.getCurrentPosition() - 15000;
        mMediaPlayer.seekTo((bwdPosition < 0) ? 0 : bwdPosition);
        mMediaPlayerView.getProgressTextView().setText(
                MediaPlayerView.millisToMinuteString(mMediaPlayer.getCurrentPosition()));
      }
    } else if (v == mMediaPlayerView.getFwdButton()) {
      if (mMediaPlayerInitialized) {
        // Jumps forward 15 s, clamped at the duration. Example: at 170,000 ms of 180,000 the
        // target 185,000 is clamped to 180,000.
        int fwdPosition = mMediaPlayer.getCurrentPosition() + 15000;
        mMediaPlayer.seekTo((fwdPosition > mMediaPlayer.getDuration()) ? mMediaPlayer.getDuration() : fwdPosition);
        mMediaPlayerView.getProgressTextView().setText(
                MediaPlayerView.millisToMinuteString(mMediaPlayer.getCurrentPosition()));
      }
    }

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);


  }
 

  // Verbind mit LocalService für Mehrmedia Guide und Videos
  public void initLocalServiceConnector(Set<TourOrPoi> mmPois) {
    // The connector is stored so onDestroy can unbind it; BIND_AUTO_CREATE starts the service if
    // it is not running. This is called from LoadElementTask's background thread.
    LocalServiceOptions options = new LocalServiceOptions(mmPois);
    localServiceConnector = new LocalServiceConnector(this, options);
    Intent i = new Intent(this, LocalService.class);
    bindService(i, localServiceConnector, Context.BIND_AUTO_CREATE);
  }

  // Initialisiere Mehrmedia Guide und Video
  public void initMediaPlayer() {
    // Shows the player view and wires its buttons to onClick. The view is visible initially;
    // onTabSelected hides it on tabs other than details.
    mMediaPlayerView = (MediaPlayerView) findViewById(R.id.detailsMediaPlayer);
    mMediaPlayerView.setVisibility(View.VISIBLE);
    mMediaPlayerView.getBwdButton().setOnClickListener(this);
    mMediaPlayerView.getPlayButton().setOnClickListener(this);
    mMediaPlayerView.getFwdButton().setOnClickListener(this);
    mMediaPlayerView.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seek, int progress, boolean isUser) {
        // Only user drags seek the player; progress set by code, such as the player thread or the
        // completion handler, still updates the time label.
        if (isUser) {
          mMediaPlayer.seekTo(progress);
        }
        mMediaPlayerView.getProgressTextView().setText(MediaPlayerView.millisToMinuteString(progress));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekbar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar arg0) {
      }
    });

    String filename;
    if (currentObjectData.getAudio() != null) {
      filename = currentObjectData.getAudio();
    } else {
      filename = currentObjectData.getVideo();
    }

    // Verarbeitung von Dateien mit < bzw > im Namen
    try {
      // Uses the same encoding as onResume so both look for the same file name.
      prepareMediaPlayer(URLEncoder.encode(filename, "UTF-8").replace("+", "%20"));
    } catch (Exception ex) {
      showMissingMultimediaFileDialog(filename);
    }
  }

  public void prepareMediaPlayer(String filename) throws Exception {
    File fileOnSD = null;
    // The file is looked up only when external storage is mounted; otherwise fileOnSD stays null
    // and the IOException below is thrown.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      File cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
      fileOnSD = new File(cacheDir + File.separator + filename);
    }

    if ((fileOnSD != null) && (fileOnSD.exists())) {
      // Nur bei Audio MediaPlayer vorbereiten
      if (currentObjectData.getAudio() != null) {
        // Any earlier player and its thread are released first so rebuilding in onResume does not
        // leave a second player running.
        releaseMediaPlayer();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDataSource(fileOnSD.getPath());
        mMediaPlayer.prepare();
        // Seeking to the seek bar's value restores the position reached before the player was
        // released in onStop.
        mMediaPlayer.seekTo(mMediaPlayerView.getSeekBar().getProgress());
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            // On completion the thread is paused and the bar is set to the end, so the bar shows
            // full progress.
            synchronized (mMediaPlayerThread) {
              mMediaPlayerThread.pauseMe();
              mMediaPlayerView.getSeekBar().setProgress(mp.getDuration());
            }
          }
        });
        int duration = mMediaPlayer.getDuration();

        mMediaPlayerView.setDuration(duration);

        mMediaPlayerThread = new MediaPlayerThread(mMediaPlayer, mMediaPlayerView);

        // The thread is paused before it starts, so it only drives the seek bar after the play
        // button calls resumeMe.
        synchronized (mMediaPlayerThread) {
          mMediaPlayerThread.pauseMe();

          mMediaPlayerThread.start();
        }
      }
      mMediaPlayerInitialized = true;
    } else {
      throw new IOException("Multimediafile not found.");
    }
  }

  /**
   * Offers to download the missing audio or video file. Accepting starts a DownloadFileTask with
   * "audio" and the unencoded file name; the dialog cannot be dismissed by tapping outside it.
   */
  private void showMissingMultimediaFileDialog(final String filename) {
    String message;

    if (currentObjectData.getAudio() != null) {
      message = getString(R.string.Der_Audiokommentar_ist_aktuell_nicht_auf_Ihrem_Geraet_verfuegbar__Soll_dieser_jetzt_geladen_werden_);
    } else {
      message = getString(R.string.Der_Videokommentar_ist_aktuell_nicht_auf_Ihrem_Geraet_verfuegbar__Soll_dieser_jetzt_geladen_werden_);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.Hinweis)).setMessage(message).setCancelable(false)
            .setPositiveButton(getString(R.string.Herunterladen), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                mDownloadFileTask = new DownloadFileTask(DetailsTabActivity.this, false);
                mDownloadFileTask.executeWrapped("audio", filename);
              }
            }).setNegativeButton(getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });
    AlertDialog alert = builder.create();
    alert.show();
  }

  private void releaseMediaPlayer() {
    if (mMediaPlayer != null) {

      // Stopping the thread and calling notify wakes it if it is waiting while paused, so it can
      // end; the call is made under the monitor, as notify requires.
      if (mMediaPlayerThread != null) {
        synchronized (mMediaPlayerThread) {
          mMediaPlayerThread.stopMe();
          mMediaPlayerThread.notify();
        }
      }

      // The player is stopped, released and cleared, but mMediaPlayerInitialized is left
      // unchanged.
      mMediaPlayer.stop();
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  // Fullscreen mode of a fragment: hide or show the action bar
  @Override
  public void onFragmentFullscreenToggled(boolean isFullScreen) {
    // A fragment in full-screen mode hides the action bar, which also hides the tabs.
    if (isFullScreen) {
      getSupportActionBar().hide();
    } else {
      getSupportActionBar().show();
    }

  }

  @Override
  public void onCompassToggled(boolean isOn) {
  }

  @Override
  public void onSelectedLayerChanged() {
  }


  /**
   * Checks for a tab by its tag, which is the DetailsTabType name.
   */
  public boolean containsTab(String tag) {
    return mActionBarManager.containsABNavigationItem(getSupportActionBar(), tag);
  }

  public DetailedTourOrPoi getCurrentObjectData() {
    return currentObjectData;
  }

  @Override
  public void onTabSelected(String tabTag) {
    // The media player controls show only while the details tab is selected, and only once the
    // player view has been set up.
    if (mMediaPlayerInitialized && mMediaPlayerView!=null) {
      mMediaPlayerView.setVisibility((tabTag.equals(DetailsTabType.DETAILS.name()))?View.VISIBLE:View.GONE);
    }
  }
}
