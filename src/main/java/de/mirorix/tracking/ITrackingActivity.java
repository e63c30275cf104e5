package de.mirorix.tracking;

import de.mirorix.objects.GPXTrack;

/**
 * Implemented by screens that control a track recording and add waypoints or images to it.
 */
public interface ITrackingActivity {

	/**
	 * Creates an image at the current location.
	 */
	public void createGPXImage();

	/**
	 * Creates a waypoint at the current location.
	 */
	public void createGPXWaypoint();

	/**
	 * @return the track currently handled by this activity
	 */
	public GPXTrack getCurrentObjectData();

	/**
	 * @return the current recording status
	 */
	public TrackRecorder.RecordingStatus getRecordingStatus();

	/**
	 * Indicates if last known location for current track is available.
	 */
	public boolean hasLastTrackPoint();

	/**
	 * Pauses track recording.
	 */
	public void pauseTracking();

	/**
	 * Resumes track recording.
	 */
	public void resumeTracking();

	/**
	 * Starts the recording of a track.
	 */
	public void startTracking();

	/**
	 * Stops track recording.
	 */
	public void stopTracking();

}
