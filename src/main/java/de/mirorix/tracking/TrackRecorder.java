/*
 * Records a GPS track from location callbacks. While the status is STARTED, fixes with a reported
 * accuracy of at most 10 m that lie more than 1 m from the last kept point are appended and passed
 * to listeners, and nearer fixes end the current movement interval. Start, pause and stop keep two
 * clocks, recording time and movement time, by adding the seconds of each finished interval to a
 * running total; the getters add any still-open interval on top. A ticker thread reports recording
 * time about once a second while started. Length, altitude range, ascent/descent and speeds are
 * computed on demand from the stored points, and initTrackingData seeds points and totals from a
 * saved track.
 */
package de.mirorix.tracking;

import android.location.Location;

import de.mirorix.location.LocationManagement;
import de.mirorix.objects.GPXTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TrackRecorder implements LocationManagement.OnNewLocationListener {
	
	public enum RecordingStatus {
		STARTED, PAUSED, STOPPED
	}

	/**
	 * Distance in meters: a point joins the current altitude interval only while it is closer than
	 * this to that interval's first point.
	 */
	private static final int ASC_DESC_INTERVAL_LENGTH = 50;

	private Location mLastPosition;
	/**
	 * Stays STOPPED until startOrResumeTracking succeeds; getRecordingStatus returns this same
	 * value.
	 */
	public RecordingStatus mStatus = RecordingStatus.STOPPED;
	private float mMaxSpeed = 0;
	
	private TickerThread mTickerThread;
	
	/**
	 * Wall-clock start of the current STARTED interval; mRecordingTimeInSeconds holds the seconds
	 * of all finished intervals.
	 */
	private long mStartTimeMillis = 0;
	private int mRecordingTimeInSeconds = 0;
	
	/**
	 * Start of the open movement interval, only meaningful while mIsMoving is true; finished
	 * intervals are summed in mMovementTimeInSeconds.
	 */
	private long mStartTimeMillisMovement = 0;
	private int mMovementTimeInSeconds = 0;
	private boolean mIsMoving = false;

	private LocationManagement locationManagement = LocationManagement.instance();

	/**
	 * mTrackPoints holds every point, including those loaded by initTrackingData, while
	 * mNewTrackPoints holds only points added by onNewGPSLocation since the last clear and feeds
	 * getCollectedAscent.
	 */
	private Vector<Location> mTrackPoints = new Vector<Location>();
	private Vector<Location> mNewTrackPoints = new Vector<Location>();

	/**
	 * The ticker thread copies this list under its lock, and add/remove synchronize on it as well.
	 */
	private ArrayList<ITrackRecorderListener> trListeners = new ArrayList<ITrackRecorderListener>();

	protected RecordingStatus getRecordingStatus() {
		return mStatus;
	}
	
	/**
	 * Registers for location callbacks only when coming from STOPPED, since a paused recorder
	 * stays registered. Only if accurate tracking is enabled does it open a new interval, set
	 * STARTED, notify listeners and replace the ticker; otherwise it returns false and leaves the
	 * state as it was.
	 */
	public boolean startOrResumeTracking() {
		if (mStatus == RecordingStatus.STOPPED)
			locationManagement.setOnNewLocationListener(this);

		boolean success = locationManagement.enableAccurateTracking(this);
		if (success) {
			mStartTimeMillis = System.currentTimeMillis();
			mStatus = RecordingStatus.STARTED;
			notifyListenersAboutRecordingStatus();
			
			// A Thread can be started only once, so the old ticker is told to stop and a fresh one
			// is created.
			if (mTickerThread != null)
				mTickerThread.stopMe();
			mTickerThread = new TickerThread(trListeners);
			mTickerThread.startMe();
		}
		return success;
	}

	/**
	 * Banks the open movement interval and, if STARTED, the open recording interval, so the
	 * getters return frozen totals while PAUSED. Example: 30 s already banked, started at t=0,
	 * paused at t=95 s gives 125 s. Unlike stopTracking, the location listener stays registered.
	 */
	public void pauseTracking() {
		locationManagement.disableAccurateTracking(this);
		notMoving();
		
		// Only STARTED has an open interval; without this check a second pause would add the same
		// span again.
		if (mStatus == RecordingStatus.STARTED)
			mRecordingTimeInSeconds += (int)((System.currentTimeMillis() - mStartTimeMillis) / 1000);
		
		mStatus = RecordingStatus.PAUSED;
		notifyListenersAboutRecordingStatus();
		
		if (mTickerThread != null)
			mTickerThread.stopMe();
	}

	/**
	 * Banks time like pauseTracking but also unregisters the location listener, so the next start
	 * registers it again.
	 */
	public void stopTracking() {
		locationManagement.disableAccurateTracking(this);
		locationManagement.removeOnNewLocationListener(this);
		notMoving();
		
		if (mStatus == RecordingStatus.STARTED)
			mRecordingTimeInSeconds += (int)((System.currentTimeMillis() - mStartTimeMillis) / 1000);
		
		mStatus = RecordingStatus.STOPPED;
		notifyListenersAboutRecordingStatus();

		if (mTickerThread != null)
			mTickerThread.stopMe();
	}

	protected void notifyListenersAboutRecordingStatus() {
		for (ITrackRecorderListener listener : trListeners) {
			if (listener != null)
				listener.onRecordingStatusChanged(getRecordingStatus());
		}
	}

	/**
	 * Integer division truncates each interval's partial second separately before the intervals
	 * are summed.
	 */
	protected int getCurrentRecordingTimeInSeconds() {
		return (mStatus == RecordingStatus.STARTED) ? (int)((System.currentTimeMillis() - mStartTimeMillis) / 1000) + mRecordingTimeInSeconds : mRecordingTimeInSeconds;
	}

	/**
	 * The open movement interval counts only while recording is STARTED and a movement interval is
	 * open.
	 */
	public int getCurrentMovementTimeInSeconds() {
		return (mStatus == RecordingStatus.STARTED && mIsMoving) ? (int)((System.currentTimeMillis() - mStartTimeMillisMovement) / 1000) + mMovementTimeInSeconds : mMovementTimeInSeconds;
	}
	
	/**
	 * Returns 0 for an empty track; otherwise the lowest getAltitude over all stored points.
	 */
	protected double getMinAltitude() {
		double minAltitude = 0;
		if (mTrackPoints.size() > 0) {
			minAltitude = mTrackPoints.get(0).getAltitude();
			for (int i = 1; i < mTrackPoints.size(); i++) {
				if (mTrackPoints.get(i).getAltitude() < minAltitude)
					minAltitude = mTrackPoints.get(i).getAltitude();
			}
		}
		return minAltitude;
	}

	protected double getMaxAltitude() {
		double maxAltitude = 0;
		if (mTrackPoints.size() > 0) {
			maxAltitude = mTrackPoints.get(0).getAltitude();
			for (int i = 1; i < mTrackPoints.size(); i++) {
				if (mTrackPoints.get(i).getAltitude() > maxAltitude)
					maxAltitude = mTrackPoints.get(i).getAltitude();
			}
		}
		return maxAltitude;
	}
	
	/**
	 * Counts only points recorded live, so altitude of points loaded from a saved track is left
	 * out.
	 */
	public int getCollectedAscent() {
		return (int)Math.round(getAscentAndDescent(this.mNewTrackPoints)[0]);
	}
	
	protected double[] getAscentAndDescent() {
		return getAscentAndDescent(this.mTrackPoints);
	}

	/**
	 * The first point opens the first interval whatever its altitude; later points without
	 * altitude are skipped. The baseline is the first point's altitude, so the first interval adds
	 * the gap between its average and that point. Example: 100 m at the start, 102 m within 50 m,
	 * then 110 m at 60 m away gives intervals averaging 101 and 110, so ascent = 1 + 9 = 10 and
	 * descent = 0. Fewer than two points give {0, 0}.
	 */
	private static double[] getAscentAndDescent(Vector<Location> trackPoints) {
		double ascent = 0;
		double descent = 0;

		// algorithm to calculate ascent & descent
		// 1.: group points to 50m intervals
		// 2.: average altitude of each interval
		// 3.: calculate sum of ascent & descent of each interval
		
		if (trackPoints.size() > 1) {
			List<List<Location>> rangedLocations = new ArrayList<List<Location>>();
			
			Location currentLocation = trackPoints.get(0);
			
			List<Location> firstInterval = new ArrayList<Location>();
			firstInterval.add(currentLocation);
			rangedLocations.add(firstInterval);
			
			for (int i = 1; i < trackPoints.size(); i++) {
				if (trackPoints.get(i).hasAltitude()) {
					// Distance is measured to the interval's first point, not its last, so each
					// interval is a 50 m circle around where it began.
					if (trackPoints.get(i).distanceTo(rangedLocations.get(rangedLocations.size()-1).get(0)) < ASC_DESC_INTERVAL_LENGTH) {
						rangedLocations.get(rangedLocations.size()-1).add(trackPoints.get(i));
					} else {
						List<Location> newInterval = new ArrayList<Location>();
						newInterval.add(trackPoints.get(i));
						rangedLocations.add(newInterval);
					}
				}
			}
			
			double lastAvgAltitude = currentLocation.getAltitude();
	
			for (List<Location> rangedLoc : rangedLocations) {
				double altitude = 0;
				for (int j = 0; j < rangedLoc.size(); j++) {
					altitude += rangedLoc.get(j).getAltitude();
				}
				double avgAltitude = altitude / rangedLoc.size();
	
				// Equal averages add zero, so flat stretches change neither sum.
				if (avgAltitude >= lastAvgAltitude) {
					ascent += (avgAltitude - lastAvgAltitude);
				} else {
					descent += (lastAvgAltitude - avgAltitude);
				}
	
				lastAvgAltitude = avgAltitude;
			}
		}
		
		return new double[] { ascent, descent };
	}

	/**
	 * Sum of straight-line distances between consecutive points; 0 for fewer than two points.
	 */
	public double getLengthInMeters() {
		double lengthInMeters = 0;
		for (int i = 0; i < mTrackPoints.size() - 1; i++) {
			lengthInMeters += mTrackPoints.get(i).distanceTo(
					mTrackPoints.get(i + 1));
		}
		return lengthInMeters;
	}

	/**
	 * Meters per second times 3.6 gives km/h, e.g. 1800 m in 600 s is 3 m/s, which is 10.8 km/h; 0
	 * while no whole second has been recorded.
	 */
	protected double getTotalAverageSpeedInKmh() {
		int sec = getCurrentRecordingTimeInSeconds();
		return (sec > 0) ? (getLengthInMeters() / (double) getCurrentRecordingTimeInSeconds()) * 3.6d : 0;
	}

	/**
	 * Same as the total average but divided by movement time, so pauses and standstill do not
	 * lower it.
	 */
	protected double getAverageSpeedInKmh() {
		int sec = getCurrentMovementTimeInSeconds();
		return (sec > 0) ? (getLengthInMeters() / (double) getCurrentMovementTimeInSeconds()) * 3.6d : 0;
	}
	
	/**
	 * mMaxSpeed is kept in m/s, the unit of Location.getSpeed.
	 */
	protected float getMaxSpeedInKmh() {
		return this.mMaxSpeed * 3.6f;
	}

	/**
	 * Opens a movement interval only on the transition; repeated calls keep the original start
	 * time.
	 */
	private void moving() {
		// status updated if necessary and time data collected
		if (mIsMoving == false) {
			mStartTimeMillisMovement = System.currentTimeMillis();
			mIsMoving = true;
		}
	}

	/**
	 * Banks movement seconds only on the transition, so repeated calls add nothing.
	 */
	private void notMoving() {
		// status updated if necessary and time data collected
		if (mIsMoving == true) {
			mMovementTimeInSeconds += (int)((System.currentTimeMillis() - mStartTimeMillisMovement) / 1000);
			mIsMoving = false;
		}
	}

	/**
	 * Duplicates, judged by equals, are not added twice.
	 */
	public void addTrackRecorderListener(ITrackRecorderListener trListener) {
		synchronized (trListeners) {
			if (!trListeners.contains(trListener)) {
				trListeners.add(trListener);
			}
		}
	}

	protected void removeTrackRecorderListener(ITrackRecorderListener trListener) {
		synchronized (trListeners) {
			trListeners.remove(trListener);
		}
	}

	public Location getLastTrackPoint() {
		return (mTrackPoints.size() > 0) ? mTrackPoints.lastElement() : null;
	}
	
	public Location getLastPosition() {
		return mLastPosition;
	}

	protected void clearTrackPoints() {
		mTrackPoints.clear();
		mNewTrackPoints.clear();
	}
	
	/**
	 * Rebuilds mTrackPoints from the geometry string: points separated by spaces, each
	 * "lon,lat[,alt[,time]]". Max speed is turned from km/h back into m/s. mNewTrackPoints stays
	 * empty, and both start times are zeroed until the next start sets them.
	 */
	protected void initTrackingData(GPXTrack track) {
		clearTrackPoints();
		mStartTimeMillis = 0;
		mStartTimeMillisMovement = 0;
		
		mRecordingTimeInSeconds = track.getRecordingTime();
		mMovementTimeInSeconds = track.getMovementTime();
		mMaxSpeed = (float) track.getMaxSpeed() / 3.6f;
		
		if (track.hasGeometry()) {
			String[] trackpoints = track.getGeometry().split(" ");
	
			for (int i = 0; i < trackpoints.length; ++i) {
				Location location = new Location("trackpoint_" + i);
				String[] values = trackpoints[i].split(",");
				
				double longitude = Double.parseDouble(values[0]);
				location.setLongitude(longitude);
				
				double latitude = Double.parseDouble(values[1]);
				location.setLatitude(latitude);
				
				try {
					if (values.length > 2) {
						double altitude = Double.parseDouble(values[2]);
						// A NaN altitude is left unset, so hasAltitude stays false for that point.
						if (!Double.isNaN(altitude)) {
							location.setAltitude(altitude);
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				try {
					if (values.length > 3) {
						try {
							// A whole number is taken as is; otherwise the value is parsed as a
							// double, cast to long and then multiplied by 1000, e.g. "12.7"
							// becomes 12 and then 12000.
							location.setTime(Long.parseLong(values[3]));
						} catch (NumberFormatException e) {
							e.printStackTrace();
							try {
								location.setTime((long) Double.parseDouble(values[3]) * 1000);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				mTrackPoints.add(location);
			}
		}
	}
	
	@Override
	public void onNewGPSLocation(Location location) {
		mLastPosition = location;
		
		// The last position is updated for every fix, but points are kept only while STARTED and
		// only from fixes reporting an accuracy of at most 10 m.
		if ((mStatus == RecordingStatus.STARTED) && location.hasAccuracy() && (location.getAccuracy() <= 10)) {
			// More than 1 m from the last kept point counts as movement; a nearer fix ends the
			// movement interval instead of being stored.
			if ((getLastTrackPoint() == null) || (location.distanceTo(getLastTrackPoint()) > 1)) {
				// Only fixes that report a speed can raise the maximum.
				mMaxSpeed = (location.hasSpeed() && (location.getSpeed() > mMaxSpeed)) ? location.getSpeed() : mMaxSpeed;
				
				moving();
				
				mTrackPoints.add(location);
				mNewTrackPoints.add(location);
				
				for (ITrackRecorderListener trListener : trListeners) {
					// Listeners receive the live vector, not a copy.
					if (trListener != null)
						trListener.onNewTrackPoint(mTrackPoints, location);
				}
			} else {
				notMoving();
			}
		}
	}

	@Override
	public void onNewNetworkLocation(Location location) {
		// Network fixes only update the last position and are forwarded to listeners; they are
		// never recorded.
		mLastPosition = location;
		for (ITrackRecorderListener listener : trListeners) {
			if (listener != null)
				listener.onNewEstimatedLocation(location);
		}
	}
	
	/**
	 * Calls onTick about once a second with the current recording time until stopMe(). It iterates
	 * a copy of the shared listener list taken under the list's lock, so listeners can be added or
	 * removed meanwhile. Any exception ends the loop silently.
	 */
	private class TickerThread extends Thread {
		/**
		 * stopMe clears this flag; the loop sees it at its next check, up to a second later.
		 */
		private boolean mRunning = false;
		private List<ITrackRecorderListener> mTickListeners;
		
		public TickerThread(List<ITrackRecorderListener> tickListeners) {
			super();
			mRunning = false;
			mTickListeners = tickListeners;
		}
		
		/**
		 * The flag is set before start so the loop does not exit at once.
		 */
		public synchronized void startMe() {
			mRunning = true;
			super.start();
		}
		
		public synchronized void stopMe() {
			mRunning = false;
		}
		
		@Override
		public void run() {
			try {
				while (mRunning) {
					List<ITrackRecorderListener> listeners;
					synchronized (mTickListeners) {
						listeners = new ArrayList<ITrackRecorderListener>(mTickListeners);
					}
					for (ITrackRecorderListener listener : listeners) {
						if (listener != null)
							listener.onTick(getCurrentRecordingTimeInSeconds());
					}
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				;
			}
		}
	}
}
