/*
 * Bound service that owns one TrackRecorder and keeps a GPXTrack in step with it. onStartCommand
 * loads the track to record into (a saved file by id, an imported URI, or a new empty track) on a
 * background task, then seeds the recorder and informs the loading listener. While recording, each
 * new point is appended to the track's geometry string, and on pause, on stop and on every 60th
 * tick the statistics are copied in and an export task is started. Those pause, stop and tick
 * exports wait until mTrackDir is set, either by loading a saved track or by onTitleSelected.
 * startTracking and onTitleSelected need loading to have finished, since they use
 * currentObjectData.
 */
package de.mirorix.tracking;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.utils.Log;

import java.io.File;
import java.util.Vector;

public class TrackRecorderService extends Service implements
		ITrackRecorderListener {

	/**
	 * Put on the notification's intent so the activity it opens can tell it was started from
	 * there.
	 */
	public static final String NOTIFICATION_INTENT_EXTRA_KEY = "fromNotification";

	/**
	 * Told the outcome of the loading task from onPostExecute, which runs on the main thread.
	 */
	public interface TrackRecorderServiceLoadingListener {
		public void onLoadingCompleted(GPXTrack objectData);
		public void onLoadingFailed();
	}

	private TrackRecorder mTrackRecorder;
	private LoadElementTask mLoadElementTask;
	private GPXExportTask mGpxExporter;

	/**
	 * The "<filename>.tour" folder under the tracks directory; while null, updateObjectData does
	 * nothing and ticks and status changes start no export.
	 */
	private File mTrackDir;

	private GPXTrack currentObjectData;

	private final TrackRecorderServiceBinder mLocalBinder = new TrackRecorderServiceBinder();

	/**
	 * Hands clients the service instance directly, which works only for clients in the same
	 * process.
	 */
	public class TrackRecorderServiceBinder extends Binder {
		public TrackRecorderService getService() {
			return TrackRecorderService.this;
		}
	}

	private TrackRecorderServiceLoadingListener mListener;

	@Override
	public IBinder onBind(Intent intent) {
		return mLocalBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mTrackRecorder = new TrackRecorder();
		// The service listens to its own recorder to receive points, ticks and status changes.
		mTrackRecorder.addTrackRecorderListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Once data is loaded, later start commands do not reload it; a second command arriving
		// before the first load finishes starts another load.
		if (currentObjectData == null) {
			String dataToOpen = null;
			String template = null;
			boolean openedExtern = false;

			// Either openedExtern with dataUriString to import, or headerText as the saved-track
			// id (null means a new track) plus an optional geometryTemplate.
			if (intent.getBooleanExtra("openedExtern", false)) {
				openedExtern = true;
				dataToOpen = intent.getStringExtra("dataUriString");
				Log.e(getClass(), "trying to open extern file: " + dataToOpen);
			} else {
				dataToOpen = intent.getStringExtra("headerText");
				template = intent.getStringExtra("geometryTemplate");
			}

			mLoadElementTask = new LoadElementTask();
			mLoadElementTask.executeWrapped(dataToOpen, openedExtern, template);

		}
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * The foreground notification is shown only after the recorder succeeded; it reads the track
	 * title, so loading must have finished.
	 */
	public boolean startTracking() {
		boolean success = mTrackRecorder.startOrResumeTracking();
		if (success) {
			Notification notification = new Notification(R.drawable.icon,
					getString(R.string.Track_wird_aufgezeichnet____),
					System.currentTimeMillis());
			Intent notificationIntent = new Intent(this,
					TrackingTabActivity.class);
			notificationIntent.putExtra(NOTIFICATION_INTENT_EXTRA_KEY, true);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(this, currentObjectData.getTitle(),
					getString(R.string.Track_wird_aufgezeichnet____),
					pendingIntent);
			notification.flags |= Notification.FLAG_NO_CLEAR;
			startForeground(1, notification);
		}
		return success;
	}

	/**
	 * The title serves as both id and title, and the track folder is named from the generated
	 * filename; mkdir creates only the last level.
	 */
	public void onTitleSelected(String title) {
		currentObjectData.setId(title);
		currentObjectData.setTitle(title);

		File tracksDir = MyApplication.getTracksDirectory();
		mTrackDir = new File(tracksDir, currentObjectData.generateFilename()
				.concat(".tour"));
		if (!mTrackDir.exists())
			mTrackDir.mkdir();
	}

	public void setTrackRecorderServiceLoadingListener(
			TrackRecorderServiceLoadingListener listener) {
		mListener = listener;
	}

	public void setCurrentObjectData(GPXTrack currentObjectData) {
		this.currentObjectData = currentObjectData;
	}

	public GPXTrack getCurrentObjectData() {
		return currentObjectData;
	}

	public File getTrackDir() {
		return mTrackDir;
	}

	/**
	 * Stopping the recorder sends STOPPED, which triggers a final export when mTrackDir is set.
	 */
	public void stopTracking() {
		stopForeground(true);
		mTrackRecorder.stopTracking();
	}

	public void pauseTracking() {
		mTrackRecorder.pauseTracking();
	}

	public boolean isTracking() {
		return mTrackRecorder.getRecordingStatus() != TrackRecorder.RecordingStatus.STOPPED;
	}

	public Location getLastTrackPoint() {
		return mTrackRecorder.getLastTrackPoint();
	}

	public TrackRecorder.RecordingStatus getRecordingStatus() {
		return mTrackRecorder.getRecordingStatus();
	}

	public void notifyListenersAboutRecordingStatus() {
		mTrackRecorder.notifyListenersAboutRecordingStatus();
	}

	/**
	 * Stops first so the final export sees the points, then clears them.
	 */
	@Override
	public void onDestroy() {
		stopTracking();
		mTrackRecorder.clearTrackPoints();
		super.onDestroy();
	}

	public void addTrackRecorderListener(ITrackRecorderListener trListener) {
		mTrackRecorder.addTrackRecorderListener(trListener);
	}

	public void removeTrackRecorderListener(ITrackRecorderListener trListener) {
		mTrackRecorder.removeTrackRecorderListener(trListener);
	}

	@Override
	public void onNewTrackPoint(Vector<Location> trackPoints, Location tp) {
		// Builds "lon,lat,alt,time" in the format initTrackingData parses; altitude is truncated
		// to an int, written as Integer.MAX_VALUE when missing, and time is in milliseconds.
		String newTPstring = new String(Double.toString(tp.getLongitude())
				.concat(",").concat(Double.toString(tp.getLatitude()))
				.concat(",")
				.concat(tp.hasAltitude() ? Integer.toString((int) tp
						.getAltitude()) : Integer.toString(Integer.MAX_VALUE))
				.concat(",").concat(Long.toString(tp.getTime())));

		// Size 1 means the recorder held no points before this one, so the geometry and start
		// position are set fresh; a loaded track already has points in the recorder, so its new
		// fixes are appended.
		if (trackPoints.size() == 1) {
			currentObjectData.setLatitude(tp.getLatitude());
			currentObjectData.setLongitude(tp.getLongitude());
			currentObjectData.setAltitude(tp.hasAltitude() ? (int) tp
					.getAltitude() : Integer.MAX_VALUE);
			currentObjectData.setGeometry(newTPstring);
			currentObjectData.setLength(0);
		} else {
			currentObjectData.setGeometry(currentObjectData.getGeometry()
					.concat(" ").concat(newTPstring));
		}
	}

	@Override
	public void onRecordingStatusChanged(TrackRecorder.RecordingStatus status) {
		// PAUSED and STOPPED both write out the current state; STARTED needs no export.
		switch (status) {
		case STOPPED:
		case PAUSED:
			Log.e(getClass(), "Recording paused or stopped");
			if (mTrackDir != null && currentObjectData != null) {
				Log.e(getClass(), "Updating objectData");
				updateAndExportObjectData();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onTick(int passedSeconds) {
		// Exports when the recording time is a positive multiple of 60 seconds.
		if (mTrackDir != null && passedSeconds > 0 && passedSeconds % 60 == 0) {
			updateAndExportObjectData();
		}
	}

	@Override
	public void onNewEstimatedLocation(Location location) {
	}

	/**
	 * The statistics are always updated, but a new export starts only when no earlier one is still
	 * running; the next trigger exports the latest data.
	 */
	public synchronized void updateAndExportObjectData() {
		updateObjectData();
		if (mGpxExporter == null
				|| mGpxExporter.getStatus() != AsyncTask.Status.RUNNING) {
			mGpxExporter = new GPXExportTask(false, null, currentObjectData,
					MyApplication.getTracksDirectory());
			mGpxExporter.startExport();
		}
	}

	/**
	 * Ascent and descent are truncated to ints; the GPS timestamp is stored in seconds and skipped
	 * when the last point carries time 0.
	 */
	public synchronized void updateObjectData() {
		if (mTrackDir != null) {
			currentObjectData.setRecordingTime(mTrackRecorder
					.getCurrentRecordingTimeInSeconds());
			currentObjectData.setMovementTime(mTrackRecorder
					.getCurrentMovementTimeInSeconds());
			currentObjectData.setLength(mTrackRecorder.getLengthInMeters());
			currentObjectData.setMaxAltitude(mTrackRecorder.getMaxAltitude());
			currentObjectData.setMinAltitude(mTrackRecorder.getMinAltitude());
			double[] ascDesc = mTrackRecorder.getAscentAndDescent();
			currentObjectData.setAscent((int) ascDesc[0]);
			currentObjectData.setDescent((int) ascDesc[1]);
			currentObjectData.setTotalAverageSpeed(mTrackRecorder
					.getTotalAverageSpeedInKmh());
			currentObjectData.setAverageSpeed(mTrackRecorder
					.getAverageSpeedInKmh());
			currentObjectData.setMaxSpeed(mTrackRecorder.getMaxSpeedInKmh());
			if (mTrackRecorder.getLastTrackPoint() != null) {
				Location lastPos = mTrackRecorder.getLastTrackPoint();
				if(lastPos.getTime() != 0) {
					currentObjectData.setGpsTimestamp(lastPos.getTime() / 1000);
				}
			}
		}
	}
	
	private class LoadElementTask extends AsyncTask<Object, Object, GPXTrack> {

		private OAApiV1 mApi;

		@SuppressWarnings("unchecked")
		public void executeWrapped(Object... params) {
			// From API 11 execute uses a serial executor, so the thread pool keeps this load from
			// queueing behind other tasks.
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			mApi = OAApiV1.instance(TrackRecorderService.this);
		}

		@Override
		protected GPXTrack doInBackground(Object... params) {
			GPXTrack objectData = null;
			// Parameters arrive in the order id or URI string, openedExtern flag, geometry
			// template.
			String id = (String) params[0];
			boolean openedExtern = (Boolean) params[1];
			if (id != null) {
				File tracksDir = MyApplication.getTracksDirectory();

				if (!openedExtern) {
					// Load GPXTrack // Can also be from the sd
					try {
						// mTrackDir is set before the read, so it stays set even when the file
						// cannot be read and the result is null.
						mTrackDir = new File(tracksDir, DetailedTourOrPoi
								.generateFilename(id).concat(".tour"));
						File gpxFile = new File(mTrackDir, "tour");
						objectData = mApi.receiveGPXGsonFromFile(gpxFile);
						if (objectData != null)
							Log.d(getClass(), "Received GPX gson from sd file");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					objectData = GPXUtils.importTour(
							TrackRecorderService.this, Uri.parse(id));
					if (objectData != null) {
						Log.e(getClass(), "Initing trackdir: " + objectData.generateFilename());
						mTrackDir = new File(tracksDir, objectData
								.generateFilename().concat(".tour"));
					}
				}
			} else {
				// A new track has no folder until onTitleSelected names it.
				mTrackDir = null;
				objectData = new GPXTrack();
				objectData.setType(DetailedTourOrPoiType.gpxtrack.name());
				objectData.setTitle(getString(R.string.Track_aufzeichnen));
				String geometryTemplate = null;
				if (params.length > 2) {
					geometryTemplate = (String) params[2];
				}
				if (geometryTemplate != null) {
					objectData.setGeometryTemplate(geometryTemplate);
				}
			}
			
			return objectData;
		}

		@Override
		protected void onPostExecute(GPXTrack result) {
			if (result != null) {
				currentObjectData = result;
				// The recorder is seeded before the listener hears of it; a track with an id is
				// exported at once.
				mTrackRecorder.initTrackingData(currentObjectData);
				if (currentObjectData.getId() != null) {
					updateAndExportObjectData();
				}
				
				if (mListener != null)
					mListener.onLoadingCompleted(result);
			} else {
				if (mListener != null)
					mListener.onLoadingFailed();
			}
		}
	}
}
