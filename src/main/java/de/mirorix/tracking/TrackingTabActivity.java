/*
 * Hosts the tabbed screen for recording a GPS track and connects it to TrackRecorderService, which
 * holds the current GPXTrack. The service is started and then bound. Once it connects, the
 * activity registers as its listener and runs LoadElementTask. That task polls until the service
 * has track data, then sets the title, refreshes the fragment in the tab container and, if a
 * restart asked for it, begins tracking. User actions (start, pause and stop; adding waypoints and
 * photos; deleting items) read or change the service's current GPXTrack and then push it to the
 * visible tab fragment. The shared state is mTrackRecorderService, which is null whenever the
 * service is unbound. Every restart runs stopSelf, unbind, start and bind in that order.
 */
package de.mirorix.tracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.DetailsWebViewFragment;
import de.mirorix.fragments.GPXListFragment;
import de.mirorix.fragments.IDetailsFragment;
import de.mirorix.fragments.IDetailsFragment.DetailsTabType;
import de.mirorix.fragments.ITrackingFragment;
import de.mirorix.fragments.TabListener;
import de.mirorix.fragments.TrackingMapFragment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.saveoffline.ISaveOfflineListener;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.tools.AltitudeCollector;
import de.mirorix.tools.CameraActivity;
import de.mirorix.tracking.TrackRecorder.RecordingStatus;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.DetailsMenuHelper;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimerTask;
import java.util.Vector;

public class TrackingTabActivity extends SherlockFragmentActivity implements OnClickListener,
															ActionBarManager.GlobalTabListener, BaseMapFragment.MapFragmentContainerHolder,
															ITrackRecorderListener, TrackRecorderService.TrackRecorderServiceLoadingListener,
															IOfflineSaver, ITrackingActivity
{
	/**
	 * Intent extra holding a track's geometry string. startTrackingService adds it when the user
	 * picks the template option, so the restarted service receives it.
	 */
	public static final String EXTRA_KEY_GEOMETRYTEMPLATE	= "geometryTemplate";
	/**
	 * Set on the service intent only when the activity was launched with ACTION_VIEW and a data
	 * URI.
	 */
	public static final String EXTRA_KEY_OPENED_EXTERN		= "openedExtern";
	/**
	 * Carries that data URI as a string. putExtras copies only the extras of the launching intent,
	 * not its data, so the URI needs its own extra.
	 */
	public static final String EXTRA_KEY_DATA_URI_STRING	= "dataUriString";
	
	private ActionBarManager						mActionBarManager;

	/**
	 * mNewIntentSet records that onNewIntent replaced the intent, so onResume returns to the first
	 * tab. mStartImmediately makes LoadElementTask call startTracking once, after a restarted
	 * service has loaded its data.
	 */
	private boolean									mNewIntentSet, mStartImmediately;
	/**
	 * Reference to the bound service. It is null until onServiceConnected and again after any
	 * unbindService, which is why nearly every caller checks it first.
	 */
	private TrackRecorderService					mTrackRecorderService;
	private TrackRecorderServiceConnection			mTrackRecorderServiceConnection;
	/**
	 * A new task is created on each service connection. It is cancelled on a new intent, on a
	 * service restart and in onDestroy.
	 */
	private LoadElementTask							mLoadElementTask;
	/**
	 * Kept so that switching tabs can finish an open action mode.
	 */
	private ActionMode								mActionMode;
	/**
	 * Only one save runs at a time: starting a new save cancels the one still running.
	 */
	private SaveContentsTask						saveContentsTask;
	/**
	 * Exists only when AppProperties enables it. Every altitude helper checks it for null.
	 */
	private AltitudeCollector						mAltitudeCollector;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. The platform rejects the
		// request once content has been set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.tracking_tabactivity);

		this.mActionBarManager = new ActionBarManager(this);
		this.createAndAddTabs();
		getSupportActionBar().setTitle(getString(R.string.Track_aufzeichnen));
		mStartImmediately = false;
		mNewIntentSet = false;
		if(AppProperties.hasAltitudeCollector())
		{
			mAltitudeCollector = new AltitudeCollector(this, new AltitudeCollector.IAltitudeCollectorListener()
				{
					@Override
					public void onCollectedAltitudeIncreased()
					{
						showCollectedAltitude();
					}
				});
		}
		
		// Start TrackRecorderService
		this.mTrackRecorderServiceConnection = new TrackRecorderServiceConnection();
		Intent intent = new Intent(this, TrackRecorderService.class);
		// Gives the service the same extras the activity was started with.
		intent.putExtras(getIntent());
		// An external view request shows the Up button and also passes the data URI.
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW) && getIntent().getData() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			intent.putExtra(EXTRA_KEY_OPENED_EXTERN, true);
			intent.putExtra(EXTRA_KEY_DATA_URI_STRING, getIntent().getData().toString());
		}
		// The service is started before it is bound, and bindService uses flag 0. The service
		// therefore lives on its own after unbind until stopSelf, which lets a running recording
		// outlive this activity.
		this.startService(intent);
		this.bindService(intent, mTrackRecorderServiceConnection, 0);
		if(AppProperties.includeAdMob())
			new AdsFullscreenManager(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Only after onNewIntent has swapped the intent. The first tab is selected unless it is
		// already showing.
		if (mNewIntentSet && getSupportActionBar().getSelectedNavigationIndex() != 0)
				getSupportActionBar().setSelectedNavigationItem(0);

		mNewIntentSet = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is inflated only once the service has data. LoadElementTask and the first track
		// point call supportInvalidateOptionsMenu so the menu is rebuilt when data arrives.
		if (mTrackRecorderService != null && mTrackRecorderService.getCurrentObjectData() != null)
			getSupportMenuInflater().inflate(R.menu.detailstabactivity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(mTrackRecorderService != null)
			DetailsMenuHelper.onPrepareOptionsMenu(this, mTrackRecorderService.getCurrentObjectData(), menu);
		// After DetailsMenuHelper has adjusted the items, the "more" entry is hidden if none of
		// its submenu items remain visible.
		MenuItem item_mehr = menu.findItem(R.id.details_submenu_mehr);
		if(item_mehr!=null && item_mehr.hasSubMenu())
		{
			SubMenu submenu_mehr = item_mehr.getSubMenu();
			item_mehr.setVisible(submenu_mehr.hasVisibleItems());
		}
		return true;
	}

	/**
	 * Overridden so that every unbind, from any path, also detaches both listeners and clears the
	 * reference. Later null checks then see the service as gone.
	 */
	@Override
	public void unbindService(ServiceConnection conn)
	{
		super.unbindService(conn);
		if(mTrackRecorderService != null)
		{
			mTrackRecorderService.removeTrackRecorderListener(this);
			mTrackRecorderService.setTrackRecorderServiceLoadingListener(null);
			mTrackRecorderService = null; 
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Pressing Up while recording asks for confirmation and consumes the event. Otherwise the
		// service is stopped and the item continues on to ActionBarManager and the menu helper.
		if(item.getItemId() == mActionBarManager.getHomeId())
		{
			if(mTrackRecorderService != null && mTrackRecorderService.isTracking())
			{
				handleCanceling();
				return true;
			}
			else
				stopTrackingService();
		}
		
		mActionBarManager.handleHomeAsUp(item);
		GPXTrack rec = null;
		if(mTrackRecorderService != null)
			rec = mTrackRecorderService.getCurrentObjectData();
		return DetailsMenuHelper.onOptionsItemSelected(this, rec, item);
	}

	// IOfflineSaver Implementation
	@Override
	public void startOfflineSaving()
	{
		startOfflineSaving(null);
	}
	@Override
	public void startOfflineSaving(ISaveOfflineListener listener)
	{
		if (mTrackRecorderService != null && mTrackRecorderService.getCurrentObjectData() != null)
		{
			// Marks the track as checked in list views before handing it to the save task. Nothing
			// happens while no track data is loaded.
			mTrackRecorderService.getCurrentObjectData().setCheckedInListView(true);
			if (saveContentsTask != null)
				saveContentsTask.cancel(false);
			saveContentsTask = new SaveContentsTask(this);
			saveContentsTask.setListener(listener);
			saveContentsTask.executeWrapped(mTrackRecorderService.getCurrentObjectData());
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Teardown order: cancel both tasks, then stop the service only if it is not tracking,
		// then unbind. A recording in progress keeps running in the started service after the
		// activity is gone.
		if (mLoadElementTask != null)
		{
			mLoadElementTask.cancel(false);
			mLoadElementTask = null;
		}
		if (saveContentsTask != null)
		{
			saveContentsTask.cancel(false);
			saveContentsTask = null;
		}
		if (mTrackRecorderService != null)
		{
			if (!mTrackRecorderService.isTracking())
				mTrackRecorderService.stopSelf();
			unbindService(mTrackRecorderServiceConnection);
		}
		stopAltitudeCollecting();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// Same rule as Up: a running recording needs confirmation; otherwise the service is
		// stopped and back proceeds normally.
		if(mTrackRecorderService != null && mTrackRecorderService.isTracking())
			handleCanceling();
		else
		{
			stopTrackingService();
			super.onBackPressed();
		}
	}
	
	/**
	 * The dialog cannot be dismissed by back or by touching outside it. Abbrechen just closes it,
	 * while Beenden stops the service and finishes the activity.
	 */
	private void handleCanceling()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Aufzeichnung_laeuft)
		       .setMessage(R.string.Es_laeuft_gerade_eine_Touraufzeichnung__Wenn_Sie_Beenden_druecken__wird_die_Aufzeichnung_beendet_)
		       .setCancelable(false)
		       .setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener()
		    	{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
		    	})
		       .setPositiveButton(R.string.Beenden, new DialogInterface.OnClickListener()
		       {
		    	   @Override
				public void onClick(DialogInterface dialog, int id)
		    	   {
		    		   dialog.dismiss();
		    		   stopTrackingService();
		    		   TrackingTabActivity.this.finish();
		    	   }
		    	});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void stopTrackingService()
	{
		if(mTrackRecorderService != null)
		{
			// stopSelf first, then unbind. The unbindService override already clears the
			// reference, and the assignment below repeats that.
			mTrackRecorderService.stopSelf();
			unbindService(mTrackRecorderServiceConnection);
			mTrackRecorderService = null;
		}
	}

	private void startAltitudeCollecting()
	{
		if(mAltitudeCollector != null)
		{
			// Shows the summary right away instead of waiting for the first altitude increase.
			mAltitudeCollector.startCollecting();
			showCollectedAltitude();
		}
	}

	private void stopAltitudeCollecting()
	{
		if(mAltitudeCollector != null)
		{
			// Hides the map's info bar, which the collector's summary was using.
			mAltitudeCollector.stopCollecting();
			TrackingMapFragment mapFragment = getTrackingMapFragment();
			if(mapFragment != null)
				mapFragment.hideInfoBar();
		}
	}

	private void showCollectedAltitude()
	{
		// Reached only while the collector exists, from startAltitudeCollecting and the
		// collector's listener. The summary goes into the middle slot of the info bar, with empty
		// side texts.
		TrackingMapFragment mapFragment = getTrackingMapFragment();
		if(mapFragment != null)
			mapFragment.showInfoBar("", mAltitudeCollector.getOverallAltitudeSummary(), "");
	}

	///////////////////////////////////////////////////////////////////////
	// Tabs creating
	///////////////////////////////////////////////////////////////////////
	
	private void createAndAddTabs()
	{
		this.mActionBarManager = new ActionBarManager(this);
		// Tab order comes from a resource array of keys mapped through DetailsTabType. Keys with
		// no type, and types other than the four handled below, add no tab. Each tab's tag is
		// type.name(), which getTrackingMapFragment and onTabSelected depend on.
		String[] tabOrder = getResources().getStringArray(R.array.tab_order_details_trackrecord);
		
		if(tabOrder != null && tabOrder.length > 0)
		{
			for(int i = 0; i < tabOrder.length; i++)
			{
				DetailsTabType type = DetailsTabType.fromAlpBuilderKey(tabOrder[i]);
				if(type != null)
				{
					Bundle fragmentBundle = new Bundle();
					switch (type)
					{
						case MAP:
							this.mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Karte),
																new TabListener<TrackingMapFragment>(this, type.name(), TrackingMapFragment.class, fragmentBundle));
							break;
						case IMAGES:
							// The three list and statistics tabs learn which content to show from
							// this argument. Images and waypoints share GPXListFragment and differ
							// only by this value.
							fragmentBundle.putString("IDetailsFragment-tabtype", type.name());
							this.mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Bilder),
																new TabListener<GPXListFragment>(this, type.name(), GPXListFragment.class, fragmentBundle));
							break;
						case WAYPOINTS:
							fragmentBundle.putString("IDetailsFragment-tabtype", type.name());
							this.mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Wegpunkte),
																new TabListener<GPXListFragment>(this, type.name(), GPXListFragment.class, fragmentBundle));
							break;
						case TRACK_STATISTIC:
							fragmentBundle.putString("IDetailsFragment-tabtype", type.name());
							this.mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Statistik),
																new TabListener<DetailsWebViewFragment>(this, type.name(), DetailsWebViewFragment.class, fragmentBundle));
							break;
						default:
							break;
					}
				}
			}
		}
		this.mActionBarManager.init(getSupportActionBar());
		this.mActionBarManager.setGlobalTabListener(this);
		// The startTabKey extra is compared with the raw keys of tabOrder, and the matching index
		// is used as the navigation index. If it equals the third entry, navigation item 2 is
		// selected. If no key matches, no tab is selected here.
		if(this.getIntent().getStringExtra("startTabKey") != null)
		{
			// Select initial tab
			String tabTag = this.getIntent().getStringExtra("startTabKey");
			for(int i = 0; i < tabOrder.length; i++)
			{
				if(tabOrder[i].equals(tabTag))
				{
					getSupportActionBar().setSelectedNavigationItem(i);
					break;
				}
			}
		}
		else
		{
			getSupportActionBar().setSelectedNavigationItem(0);
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	// onNewIntent
	///////////////////////////////////////////////////////////////////////
	
	@Override
	public void onNewIntent(Intent intent)
	{
		// Intents flagged fromNotification only bring the activity forward. Any other intent
		// replaces the current one and restarts the service with its extras; the old service gets
		// stopSelf whatever its recording status.
		if (!intent.getBooleanExtra("fromNotification", false))
		{
			setIntent(intent);
			mNewIntentSet = true;
			
			if (mLoadElementTask != null)
				mLoadElementTask.cancel(false);
			if (mTrackRecorderService != null)
			{
				mTrackRecorderService.stopSelf();
				// unbindService clears mTrackRecorderService. Until the new connection arrives,
				// every method sees no service.
				unbindService(mTrackRecorderServiceConnection);
			}

			// Start TrackRecorderService with new Intent
			Intent newservicIntent = new Intent(this, TrackRecorderService.class);
			newservicIntent.putExtras(intent);
			if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null)
			{
				newservicIntent.putExtra(EXTRA_KEY_OPENED_EXTERN, true);
				newservicIntent.putExtra(EXTRA_KEY_DATA_URI_STRING, intent.getData().toString());
			}
			// Same start-then-bind sequence as onCreate. The reused connection creates a fresh
			// LoadElementTask once it is connected.
			startService(newservicIntent);
			bindService(newservicIntent, mTrackRecorderServiceConnection, 0);
		}
		super.onNewIntent(intent);
	}
	
	///////////////////////////////////////////////////////////////////////
	// ITrackingActivity Implementation
	///////////////////////////////////////////////////////////////////////
	@Override
	public GPXTrack getCurrentObjectData()
	{
		return mTrackRecorderService == null ? null : mTrackRecorderService.getCurrentObjectData();
	}
	@Override
	public void createGPXImage()
	{
		// A photo needs the last track point as its position. The camera is told to store into the
		// track directory, and the result arrives in onActivityResult.
		if(hasLastTrackPoint())
		{
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra("extra_storage_path", mTrackRecorderService.getTrackDir().getAbsolutePath());
			startActivityForResult(intent, 1);
		}
		else
			Toast.makeText(this, R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void createGPXWaypoint()
	{
		if(hasLastTrackPoint())
		{
			GPXWaypoint gpxWaypoint = new GPXWaypoint();
			// A temporary id from the current time in milliseconds. Saving in the dialog replaces
			// it with the title.
			gpxWaypoint.setId(Long.toString(System.currentTimeMillis()));
			showWaypointDialog(gpxWaypoint);
		}
		else
			Toast.makeText(this, R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
	}
	@Override
	public RecordingStatus getRecordingStatus()
	{
		// Reports STOPPED while no service is bound.
		return mTrackRecorderService != null ? mTrackRecorderService.getRecordingStatus() : RecordingStatus.STOPPED;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (resultCode == Activity.RESULT_OK)
        {
            String imageFilePath = data.getStringExtra("uri");
            File imageFile = new File(imageFilePath);
            if (imageFile.exists())
            {
                GPXImage gpxImage = new GPXImage();
                gpxImage.setId("file://" + imageFilePath);
                showImageDialog(gpxImage);
            }
        }
    }
	
	@Override
	public boolean hasLastTrackPoint()
	{
		return mTrackRecorderService != null && mTrackRecorderService.getLastTrackPoint() != null;
	}
	@Override
	public void resumeTracking()
	{
		// Resuming restarts altitude collection; pausing and stopping below end it and hide its
		// info bar.
		if(mTrackRecorderService != null)
			mTrackRecorderService.startTracking();
		startAltitudeCollecting();
	}
	@Override
	public void pauseTracking()
	{
		if(mTrackRecorderService != null)
			mTrackRecorderService.pauseTracking();
		stopAltitudeCollecting();
	}
	@Override
	public void stopTracking()
	{
		if(mTrackRecorderService != null)
			mTrackRecorderService.stopTracking();
		stopAltitudeCollecting();
	}
	@Override
	public void startTracking()
	{
		// Recording needs mounted external storage. Altitude collection starts before the choice
		// is made.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			startAltitudeCollecting();
			// A track without an id is fresh and untitled, so it is named first. Otherwise the
			// user chooses among new (0), continue (1) and template (2).
			if (mTrackRecorderService.getCurrentObjectData().getId() == null)
				showTrackDialog();
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.Neue_Tour_aufzeichnen__Tour_fortsetzen_oder_diese_Tour_als_Vorlage_verwenden_)
						.setItems(new String[] { getString(R.string.Neu), getString(R.string.Fortsetzen), getString(R.string.Vorlage) }, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case 0:
									// Options 0 and 2 restart the service through
									// startTrackingService. That sets mStartImmediately, so
									// startTracking runs again once the new track has loaded.
									startTrackingService(null);
									break;
								case 1:
									if (mTrackRecorderService != null)
										mTrackRecorderService.startTracking();
									break;
								case 2:
									startTrackingService(mTrackRecorderService.getCurrentObjectData().getGeometry());
									break;
								}
								dialog.dismiss();
							}
						});
				builder.show();
			}
		}
		else
			Toast.makeText(this, R.string.Das_Tracking_konnte_nicht_gestartet_werden_Bitte_uberpruefen_Sie_die_Verfuegbarkeit_Ihres_externen_Telefonspeichers, Toast.LENGTH_LONG).show();
	}

	///////////////////////////////////////////////////////////////////////
	// MapFragmentContainerHolder Implementation
	///////////////////////////////////////////////////////////////////////

	@Override
	public void onFragmentFullscreenToggled(boolean enabled)
	{
		// Fullscreen map mode hides the action bar and shows it again when fullscreen ends.
		if (enabled)
			getSupportActionBar().hide();
		else
			getSupportActionBar().show();
	}
	@Override
	public void onCompassToggled(boolean enabled)
	{
	}
	@Override
	public void onSelectedLayerChanged()
	{
	}
	
	/**
	 * Start the TrackrecordService
	 * @param geometryTemplate Pass the geometry of this Track as a template for a new one
	 */
	private void startTrackingService(String geometryTemplate)
	{
		// The title is cleared until the new track loads. The new intent carries only the optional
		// template, none of the launching intent's extras. The old service is stopped and unbound
		// before the new one is started and bound, and this requires a bound service.
		getSupportActionBar().setTitle("");
		if (mLoadElementTask != null)
			mLoadElementTask.cancel(false);
		mStartImmediately = true;
		
		Intent intent = new Intent(this, TrackRecorderService.class);
		if(geometryTemplate != null)
			intent.putExtra(EXTRA_KEY_GEOMETRYTEMPLATE, geometryTemplate);
		mTrackRecorderService.stopSelf();
		unbindService(mTrackRecorderServiceConnection);
		this.startService(intent);
		this.bindService(intent, mTrackRecorderServiceConnection, 0);
	}

	/**
	 * Shows a dialog through which the user can enter the title for the tracking service
	 */
	private void showTrackDialog()
	{
		// All three dialogs reuse the routing save layout. The dialog stays open after a
		// validation toast, and only a valid title closes it.
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.Tourname));
		dialog.setContentView(R.layout.routing_save_dialog);
		final EditText editText = (EditText)dialog.findViewById(R.id.routing_save_dialog_edittext);

		final Button buttonCancel = (Button)dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
		buttonCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		final Button buttonSave = (Button)dialog.findViewById(R.id.routing_save_dialog_btn_save);
		buttonSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The title becomes a file name through generateFilename. A clash is checked
				// against the existing track files, not against titles.
				String title = editText.getText().toString();
				String filename = DetailedTourOrPoi.generateFilename(title);
				File root = MyApplication.getTracksDirectory();
				if (!root.exists())
					root.mkdirs();
				
				// Matches .gpx files case-insensitively. listFiles returns null when the directory
				// cannot be read, and that case counts as no clash.
				File [] tracks = root.listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File pathname)
					{
						return !pathname.isDirectory() && pathname.getName().toLowerCase(Locale.getDefault()).endsWith(".gpx");
					}
				});
				
				boolean titleInUse = false;
				if(tracks!=null)
				{
					for(File f : tracks)
					{
						// Removes the four characters of ".gpx". "Alpine.GPX" has length 10, so
						// substring(0, 6) gives "Alpine", which is compared with the generated
						// filename.
						String filenameWithoutExtension = f.getName().substring(0, f.getName().length()-4);
						if(filenameWithoutExtension.equals(filename))
						{
							titleInUse = true;
							break;
						}
					}
				}
				
				// An empty title is reported before a clash. An empty title can still show a clash
				// toast only if a track file with that generated name exists.
				if(title.length() == 0)
				{
					Toast.makeText(TrackingTabActivity.this, R.string.Bitte_geben_Sie_einen_Titel_ein_, Toast.LENGTH_SHORT).show();
				}
				else if(titleInUse)
				{
					Toast.makeText(TrackingTabActivity.this, R.string.Dieser_Titel_ist_bereits_vergeben, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Sets the title on the service before tracking starts, so the track is named
					// from its first point.
					getSupportActionBar().setTitle(title);
					mTrackRecorderService.onTitleSelected(title);
					mTrackRecorderService.startTracking();
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
	/**
	 * Shows a dialog through which the user can enter the title of the new waypoint.
	 * @param gpxWaypoint The waypoint to modify
	 */
	private void showWaypointDialog(final GPXWaypoint gpxWaypoint)
	{
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.Wegpunkt_Titel));
		dialog.setContentView(R.layout.routing_save_dialog);
		final EditText editText = (EditText)dialog.findViewById(R.id.routing_save_dialog_edittext);

		final Button buttonCancel = (Button)dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
		buttonCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		final Button buttonSave = (Button)dialog.findViewById(R.id.routing_save_dialog_btn_save);
		buttonSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String title = editText.getText().toString();
				boolean titleInUse = false;
				// Waypoint titles are compared exactly, with no filename conversion. Because the
				// title also becomes the id, this keeps waypoint ids unique for the delete-by-id
				// in onClick.
				if(mTrackRecorderService.getCurrentObjectData().getGpxWaypoints() != null)
				{
					for(GPXWaypoint wp : mTrackRecorderService.getCurrentObjectData().getGpxWaypoints())
					{
						if(wp.getTitle().equals(title))
						{
							titleInUse = true;
							break;
						}
					}
				}
				
				
				if(title.length() == 0)
				{
					Toast.makeText(TrackingTabActivity.this, R.string.Bitte_geben_Sie_einen_Titel_ein_, Toast.LENGTH_SHORT).show();
				}
				else if(titleInUse)
				{
					Toast.makeText(TrackingTabActivity.this, R.string.Dieser_Titel_ist_bereits_vergeben, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Location lastLocation = mTrackRecorderService.getLastTrackPoint();
					gpxWaypoint.setTitle(title);
					gpxWaypoint.setId(title);
					gpxWaypoint.setLatitude(lastLocation.getLatitude());
					gpxWaypoint.setLongitude(lastLocation.getLongitude());
					// Altitude is truncated to whole metres, so 1234.9 becomes 1234. A fix without
					// altitude stores Integer.MAX_VALUE as the marker for no altitude.
					gpxWaypoint.setAltitude(lastLocation.hasAltitude() ? (int)lastLocation.getAltitude():Integer.MAX_VALUE);
					// The waypoint list is created when the first waypoint is added.
					if(mTrackRecorderService.getCurrentObjectData().getGpxWaypoints() == null)
					{
						ArrayList<GPXWaypoint> waypoints = new ArrayList<GPXWaypoint>();
						mTrackRecorderService.getCurrentObjectData().setGpxWaypoints(waypoints);
					}
					mTrackRecorderService.getCurrentObjectData().getGpxWaypoints().add(gpxWaypoint);
					updateTrackingFragment();
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
	/**
	 * Shows a dialog through which the user can enter the title of the new photo.
	 * @param gpxImage Image to modify
	 */
	private void showImageDialog(final GPXImage gpxImage)
	{
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.Bild_Titel));
        dialog.setContentView(R.layout.routing_save_dialog);
        final EditText editText = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);

        final Button buttonCancel = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
        buttonCancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancelling discards the photo the camera just saved, so an unnamed photo does
                // not stay in storage.
                File f = new File(gpxImage.getId().replace("file://", ""));
                f.delete();
                dialog.dismiss();
            }
        });

        final Button buttonSave = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
        buttonSave.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String title = editText.getText().toString();
                String filename = DetailedTourOrPoi.generateFilename(title);
                boolean titleInUse = false;
                if (mTrackRecorderService.getCurrentObjectData().getGpxImages() != null)
                {
                    for (GPXImage image : mTrackRecorderService.getCurrentObjectData().getGpxImages())
                    {
                        // Both the exact title and the generated filename are checked. The photo
                        // is stored under the generated filename, so two titles that produce the
                        // same filename would point to the same file.
                        if (image.getTitle().equals(title) || DetailedTourOrPoi.generateFilename(image.getTitle()).equals(filename))
                        {
                            titleInUse = true;
                            break;
                        }
                    }
                }

                if (title.length() == 0)
                {
                    Toast.makeText(TrackingTabActivity.this, R.string.Bitte_geben_Sie_einen_Titel_ein_, Toast.LENGTH_SHORT).show();
                }
                else if (titleInUse)
                {
                    Toast.makeText(TrackingTabActivity.this, R.string.Dieser_Titel_ist_bereits_vergeben, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Moves the photo into the track directory as filename.png, and the id then
                    // follows the new path.
                    final File f = new File(gpxImage.getId().replace("file://", ""));
                    final File newFile = new File(mTrackRecorderService.getTrackDir(), filename + ".png");
                    f.renameTo(newFile);
                    gpxImage.setId("file://" + newFile.getAbsolutePath());

                    // Take the location of the last track point
                    Location lastLocation = mTrackRecorderService.getLastTrackPoint();
                    gpxImage.setTitle(title);
                    gpxImage.setLatitude(lastLocation.getLatitude());
                    gpxImage.setLongitude(lastLocation.getLongitude());
                    gpxImage.setAltitude(lastLocation.hasAltitude() ? (int) lastLocation.getAltitude() : Integer.MAX_VALUE);
                    // The heading is unknown (Integer.MAX_VALUE) until the first orientation
                    // event.
                    gpxImage.setHeading(Integer.MAX_VALUE);
                    final SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    SensorEventListener seListener = new SensorEventListener()
                    {
                        @Override
                        public void onAccuracyChanged(Sensor sensor, int accuracy)
                        {
                        }

                        @Override
                        public void onSensorChanged(SensorEvent event)
                        {
                            // values[0] of the orientation sensor is the azimuth in degrees,
                            // truncated so that 271.6 becomes 271. The listener then unregisters
                            // itself, so only one reading is taken.
                            gpxImage.setHeading((int) event.values[0]);
                            manager.unregisterListener(this);
                        }
                    };
                    manager.registerListener(seListener, manager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

                    // Add Image to current object data
                    if (mTrackRecorderService.getCurrentObjectData().getGpxImages() == null)
                    {
                        ArrayList<GPXImage> images = new ArrayList<GPXImage>();
                        mTrackRecorderService.getCurrentObjectData().setGpxImages(images);
                        mTrackRecorderService.getCurrentObjectData().setImageid(gpxImage.getId());
                    }
                    mTrackRecorderService.getCurrentObjectData().getGpxImages().add(gpxImage);
                    updateTrackingFragment();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();

    }
	
	///////////////////////////////////////////////////////////////////////
	// Object data updates
	///////////////////////////////////////////////////////////////////////
	
	/**
	 * Updates the current track data and exports it
	 */
	public synchronized void updateAndExportObjectData()
	{
		// Both methods delegate to the service and require it to be bound.
		mTrackRecorderService.updateAndExportObjectData();
	}
	/**
	 * Updates the current track data
	 */
	public synchronized void updateObjectData()
	{
		mTrackRecorderService.updateObjectData();
	}
	
	///////////////////////////////////////////////////////////////////////
	// OnClickListener implementation
	///////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v)
	{
		// Views tagged with a String item id delete that item. The first match in getGpxItems is
		// removed, then removed from the image or waypoint list as well, and an image's file is
		// deleted. Other views do nothing.
		if(v.getTag()!=null && (v.getTag() instanceof String))
		{
			String id = (String)v.getTag();
			for(int i=0; i<mTrackRecorderService.getCurrentObjectData().getGpxItems().size(); i++)
			{
				if(mTrackRecorderService.getCurrentObjectData().getGpxItems().get(i).getId().equals(id))
				{
					GPXWaypoint item = mTrackRecorderService.getCurrentObjectData().getGpxItems().remove(i);
					if(item instanceof GPXImage)
					{
						mTrackRecorderService.getCurrentObjectData().getGpxImages().remove(item);
						final File f = new File(item.getId().replace("file://", ""));
						f.delete();
					}
					else
						mTrackRecorderService.getCurrentObjectData().getGpxWaypoints().remove(item);
					break;
				}
			}
			// Refreshes the visible tab even when no item matched.
			updateTrackingFragment();
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	// Action mode and tabs
	///////////////////////////////////////////////////////////////////////
	
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback)
	{
		// Remembered so that onTabSelected can close it.
		mActionMode = super.startActionMode(callback);
		return mActionMode;
	}
	@Override
	public void onTabSelected(String tabTag)
	{
		// The track is updated and exported before the statistics tab shows it.
		if(tabTag.equals(DetailsTabType.TRACK_STATISTIC.name()))
			updateAndExportObjectData();
		if(mActionMode != null)
			mActionMode.finish();
	}
	
	///////////////////////////////////////////////////////////////////////
	// Listener callbacks
	///////////////////////////////////////////////////////////////////////
	@Override
	public void onTick(int seconds)
	{
		
	}
	@Override
	public void onNewEstimatedLocation(Location location)
	{
		
	}
	@Override
	public void onLoadingFailed()
	{
		// Sets the flag before cancelling so that onCancelled sends the task to
		// onPostExecute(null) and the import-error dialog. The flag is volatile so the write is
		// visible wherever onCancelled reads it.
		if (mLoadElementTask != null)
		{
			mLoadElementTask.loadingFailed = true;
			mLoadElementTask.cancel(false);
		}
	}
	@Override
	public void onLoadingCompleted(GPXTrack track)
	{
		
	}
	
	@Override
	public void onNewTrackPoint(Vector<Location> trackPoints, Location newPoint)
	{
		Log.e(getClass(), "onUpdatedObjectData called");
		// On the first point, the options menu is rebuilt and the tab refreshed, since the menu
		// depends on track data. Every point also updates the map when a map fragment exists.
		if(trackPoints.size() == 1)
		{
			supportInvalidateOptionsMenu();
			updateTrackingFragment();
		}
		
		TrackingMapFragment mapFragment = getTrackingMapFragment();
		if(mapFragment != null)
			mapFragment.setTrackpoints(trackPoints);
	}
	@Override
	public void onRecordingStatusChanged(RecordingStatus newStatus)
	{
		// The status is pushed once on connection by notifyListenersAboutRecordingStatus and then
		// on each change.
		TrackingMapFragment mapFragment = getTrackingMapFragment();
		if(mapFragment != null)
			mapFragment.setRecordingStatus(newStatus);
	}
	
	///////////////////////////////////////////////////////////////////////
	// Detailed Sub Classes
	///////////////////////////////////////////////////////////////////////
	
	public class TrackRecorderServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Service is being connected, now we can interact with the TrackRecorderService
			Log.e(getClass(), "Service connected");
			// Order on connect: take the service from the binder, register both listeners, publish
			// the current status, then start loading the data.
			mTrackRecorderService = ((TrackRecorderService.TrackRecorderServiceBinder) service).getService();
			mTrackRecorderService.addTrackRecorderListener(TrackingTabActivity.this);
			mTrackRecorderService.setTrackRecorderServiceLoadingListener(TrackingTabActivity.this);
			mTrackRecorderService.notifyListenersAboutRecordingStatus();
			mLoadElementTask = new LoadElementTask();
			mLoadElementTask.executeWrapped();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Losing the service ends the screen.
			Log.e(getClass(), "Service disconnected");
			TrackingTabActivity.this.finish();
		}

	}

	private class LoadElementTask extends AsyncTask<Object, Object, GPXTrack>
	{
		/**
		 * The dialog is created only by the timer task. progressTimer doubles as the lock that
		 * guards it.
		 */
		private ProgressDialog		progressDialog;
		private ProgressTimer		progressTimer;
		private volatile boolean	loadingFailed;

		/**
		 * From API 11, execute queues tasks on one serial executor. The thread pool keeps this
		 * polling task from holding up other queued tasks.
		 */
		@SuppressLint("NewApi")
		public void executeWrapped(Object... params)
		{
			// Run on the thread pool where the API allows it
			if (Build.VERSION.SDK_INT >= 11)
				executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			else
				execute(params);
		}

		@Override
		protected void onPreExecute()
		{
			// The progressdialog will only be visible if execution lasts long enough (~400ms)
			progressTimer = new ProgressTimer();
			// The loading dialog appears only when loading takes longer than 400 ms.
			progressTimer.schedule(new ProgressTimerTask(), 400);
		}

		@Override
		protected GPXTrack doInBackground(Object... params)
		{
			// Polls every 100 ms. The loop ends when data appears, when the task is cancelled or
			// when the service reference becomes null.
			while (true)
			{
				TrackRecorderService current = mTrackRecorderService;
				if (!isCancelled() && current != null)
				{
					if (current.getCurrentObjectData() != null)
						break;
				}
				else
					break;
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					// An interruption is only logged, and polling continues.
					e.printStackTrace();
				}
			}
			// mTrackRecorderService is read once here from a background thread, because
			// unbindService may clear it at any time.
			TrackRecorderService service = mTrackRecorderService;
			// If the reference was cleared without a cancel, the null result leads to the
			// import-error dialog.
			return service != null ? service.getCurrentObjectData() : null;
		}

		@Override
		protected void onCancelled()
		{
			// A flagged failure ends like a null result. A plain cancel only removes the progress
			// UI.
			if (loadingFailed)
				onPostExecute(null);
			else
				stopProgress();
		}

		private void stopProgress()
		{
			// The timer task takes the same lock when it decides whether to show the dialog. The
			// cancel and the dismiss therefore cannot interleave with that decision.
			synchronized (progressTimer)
			{
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
		}

		@Override
		protected void onPostExecute(GPXTrack result)
		{
			// A failed load routes through here with a null result, so it ends in the
			// import-error dialog and finish(). The timer is cancelled under its own lock, so the
			// delayed dialog either never opens or is dismissed here.
			stopProgress();
			if (result != null)
			{
				getSupportActionBar().setTitle(result.getTitle());
				TrackingTabActivity.this.supportInvalidateOptionsMenu();
				updateTrackingFragment(result);
				
				// Set only by startTrackingService. It is cleared after use so that a later load
				// does not start tracking again.
				if(mStartImmediately)
				{
					startTracking();
					mStartImmediately = false;
				}
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(TrackingTabActivity.this);
				builder.setTitle(TrackingTabActivity.this.getString(R.string.Fehler_beim_Importieren)).setMessage(TrackingTabActivity.this.getString(R.string.Die_GPX_Datei_konnte_nicht_gelesen_werden))
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// The error dialog cannot be dismissed by back, and confirming it
								// closes the screen.
								TrackingTabActivity.this.finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		};

		class ProgressTimerTask extends TimerTask
		{
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						synchronized (progressTimer)
						{
							if (!progressTimer.isCancelled())
							{
								// The dialog can be cancelled. Cancelling it closes the whole
								// screen rather than just the dialog.
								progressDialog = ProgressDialog.show(TrackingTabActivity.this, "", TrackingTabActivity.this.getString(R.string._Wird_geladen_____), true, true, new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										dialog.dismiss();
										TrackingTabActivity.this.finish();
									}
								});
							}
						}
					}
				});
			};
		}
	}

	private void updateTrackingFragment()
	{
		// Requires a bound service.
		updateTrackingFragment(mTrackRecorderService.getCurrentObjectData());
	}
	private void updateTrackingFragment(GPXTrack currentObjectData)
	{
		// Whichever tab is showing, its fragment must implement ITrackingFragment or this cast
		// throws.
		ITrackingFragment fragment = (ITrackingFragment)getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		if(fragment != null)
			fragment.onNewTrackData(currentObjectData);
	}
	
	private TrackingMapFragment getTrackingMapFragment()
	{
		// Looks up the map by the tag createAndAddTabs gave it. It is null when no map tab was
		// configured or the map has not been added yet.
		return (TrackingMapFragment)getSupportFragmentManager().findFragmentByTag(IDetailsFragment.DetailsTabType.MAP.name());
	}
}
