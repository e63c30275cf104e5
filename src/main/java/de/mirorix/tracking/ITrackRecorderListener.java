package de.mirorix.tracking;

import android.location.Location;

import java.util.Vector;

public interface ITrackRecorderListener {
	/**
	 * Called if a new estimated location is calculated.
	 */
	public void onNewEstimatedLocation(Location location);

	/**
	 * Called everytime a new point is added to the geometry of this track
	 * 
	 * @param geometry
	 *            - the new geometry including all points since start recording
	 * 
	 * @param last
	 *            - the new point that has been added.
	 */
	public void onNewTrackPoint(Vector<Location> geometry, Location last);

	/**
	 * Called if the recording status changed.
	 */
	public void onRecordingStatusChanged(TrackRecorder.RecordingStatus status);

	/**
	 * Called on new recording time.
	 */
	public void onTick(int recordingTime);

}
