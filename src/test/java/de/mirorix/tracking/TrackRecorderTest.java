/*
 * Tests TrackRecorder by handing it Location fixes directly through onNewGPSLocation and reading
 * its sums back. A listener stores the point count and each status change in fields of the test,
 * so started() must come before any fix whose point should be counted. The tests cover which fixes
 * become points, the sums of length, height and speed, time across pause and resume, and
 * continuing a track loaded from a GPXTrack geometry.
 */
package de.mirorix.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.objects.GPXTrack;
import de.mirorix.start.AppTestRunner;
import de.mirorix.tracking.TrackRecorder.RecordingStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** The recorder's rules: which fixes make the track, its length, height and time sums, pause and resume. */
@RunWith(AppTestRunner.class)
public class TrackRecorderTest {

	/** 0.001° of latitude, in metres. */
	private static final double LAT_MILLI_DEGREE = 111.2;

	/**
	 * Filled by the listener in call order and compared as a string in the pause test.
	 */
	private final List<RecordingStatus> mStatuses = new ArrayList<>();
	/**
	 * Size of the recorder's geometry at the last new track point; stays 0 until one arrives.
	 */
	private int mPoints;

	/** Starts the recorder with GPS on, listening to its track points and states. */
	private TrackRecorder started(TrackRecorder recorder) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS enabled in the shadow location manager, so startOrResumeTracking is expected to
		// return true.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		recorder.addTrackRecorderListener(new ITrackRecorderListener() {
			@Override
			public void onNewEstimatedLocation(Location location) {
			}

			@Override
			public void onNewTrackPoint(Vector<Location> geometry, Location last) {
				// Only the count is kept, taken from the geometry vector handed over.
				mPoints = geometry.size();
			}

			@Override
			public void onRecordingStatusChanged(RecordingStatus status) {
				mStatuses.add(status);
			}

			@Override
			public void onTick(int recordingTime) {
			}
		});
		assertTrue(recorder.startOrResumeTracking());
		return recorder;
	}

	/**
	 * Longitude is fixed at 11.4, so every distance comes from latitude alone: 0.001° is
	 * LAT_MILLI_DEGREE metres.
	 */
	private static Location fix(double lat, double altitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(11.4);
		location.setAltitude(altitude);
		location.setAccuracy(accuracy);
		return location;
	}

	private static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	@Test
	public void goodFixesMakeTheTrackAndItsLengthAndHeightSums() {
		TrackRecorder recorder = started(new TrackRecorder());
		recorder.onNewGPSLocation(fix(47.2700, 600, 5));
		// standing still (within 1 m), too inaccurate, or without accuracy: not part of the track
		recorder.onNewGPSLocation(fix(47.270005, 650, 5));
		recorder.onNewGPSLocation(fix(47.2750, 900, 25));
		Location noAccuracy = fix(47.2760, 950, 5);
		noAccuracy.removeAccuracy();
		recorder.onNewGPSLocation(noAccuracy);
		Location fast = fix(47.2702, 610, 5);
		// 2.5 m/s × 3.6 = 9 km/h, the maximum speed asserted below.
		fast.setSpeed(2.5f);
		recorder.onNewGPSLocation(fast);
		recorder.onNewGPSLocation(fix(47.2712, 680, 5));
		recorder.onNewGPSLocation(fix(47.2722, 640, 5));

		// The points are 47.2700, 47.2702, 47.2712 and 47.2722.
		assertEquals(4, mPoints);
		assertEquals(47.2722, recorder.getLastTrackPoint().getLatitude(), 1e-9);
		// 0.0002° is 0.2 × 111.2 ≈ 22.2 m, plus two steps of 0.001° ≈ 222.4 m, about 244.6 m in
		// all.
		assertEquals(0.2 * LAT_MILLI_DEGREE + 2 * LAT_MILLI_DEGREE, recorder.getLengthInMeters(), 1);
		// Only accepted points count, so the rejected heights 650, 900 and 950 affect neither
		// bound.
		assertEquals(600, recorder.getMinAltitude(), 0);
		assertEquals(680, recorder.getMaxAltitude(), 0);
		// heights are averaged over 50 m stretches: 600 and 610 (mean 605), then 680, then 640
		double[] ascentDescent = recorder.getAscentAndDescent();
		assertEquals(80, ascentDescent[0], 1e-6);
		assertEquals(40, ascentDescent[1], 1e-6);
		assertEquals(9, recorder.getMaxSpeedInKmh(), 1e-4);
	}

	@Test
	public void pauseStopsTheClockAndTheRecordingUntilResumed() throws Exception {
		TrackRecorder recorder = started(new TrackRecorder());
		recorder.onNewGPSLocation(fix(47.2700, 600, 5));
		// Real time passes: 1.2 s on the clock counts as one whole second.
		sleep(1200);
		recorder.onNewGPSLocation(fix(47.2710, 620, 5));
		recorder.pauseTracking();
		// Sent while paused, so it adds no point and the clock stays at 1 s through the next
		// sleep.
		recorder.onNewGPSLocation(fix(47.2720, 640, 5));
		sleep(1200);
		assertEquals(1, recorder.getCurrentRecordingTimeInSeconds());
		assertEquals(2, mPoints);

		assertTrue(recorder.startOrResumeTracking());
		sleep(1200);
		// 1.2 s before the pause plus 1.2 s after resuming is 2.4 s, shown as 2 whole seconds.
		recorder.onNewGPSLocation(fix(47.2730, 660, 5));
		recorder.stopTracking();

		assertEquals(3, mPoints);
		assertEquals(2, recorder.getCurrentRecordingTimeInSeconds());
		// moving from the first fix to the pause, and again from the fix after resuming
		assertEquals(1, recorder.getCurrentMovementTimeInSeconds());
		assertEquals(RecordingStatus.STOPPED, recorder.getRecordingStatus());
		// Each pause, resume and stop reaches the listener once, in order.
		assertEquals("[STARTED, PAUSED, STARTED, STOPPED]", mStatuses.toString());
		double length = recorder.getLengthInMeters();
		// The fix sent while paused was dropped, so the points are 47.2700, 47.2710 and 47.2730,
		// which is 0.003° or about 333.6 m.
		assertEquals(3 * LAT_MILLI_DEGREE, length, 1);
		// Length over recording time, 2 s, for the total average, and over movement time, 1 s, for
		// the moving average; × 3.6 turns m/s into km/h.
		assertEquals(length / 2 * 3.6, recorder.getTotalAverageSpeedInKmh(), 1e-6);
		assertEquals(length / 1 * 3.6, recorder.getAverageSpeedInKmh(), 1e-6);
	}

	@Test
	public void aLoadedTrackIsContinuedWithItsPointsAndTimes() {
		GPXTrack track = new GPXTrack();
		// lon,lat,alt,time as the service writes them; the second point has no usable height
		track.setGeometry("11.4,47.2700,600,1765432100000 11.4,47.2710,x,12.7 11.4,47.2720,620");
		// Times and the maximum speed are taken from the track as given, not recomputed from point
		// times.
		track.setRecordingTime(120);
		track.setMovementTime(60);
		track.setMaxSpeed(36);
		TrackRecorder recorder = new TrackRecorder();
		// Loaded before started(), so the three loaded points reach the listener only with the
		// next fix; 5 is 3 loaded plus 2 new.
		recorder.initTrackingData(track);
		// 47.2700 to 47.2720 is 0.002°; the point with height "x" still counts as a point.
		assertEquals(2 * LAT_MILLI_DEGREE, recorder.getLengthInMeters(), 1);
		assertEquals(120, recorder.getCurrentRecordingTimeInSeconds());
		assertEquals(60, recorder.getCurrentMovementTimeInSeconds());
		assertEquals(36, recorder.getMaxSpeedInKmh(), 1e-4);

		started(recorder);
		recorder.onNewGPSLocation(fix(47.2730, 700, 5));
		recorder.onNewGPSLocation(fix(47.2740, 760, 5));
		// 0.004° in all, from 47.2700 to 47.2740.
		assertEquals(4 * LAT_MILLI_DEGREE, recorder.getLengthInMeters(), 1);
		assertEquals(5, mPoints);
		// only what was walked since loading counts as collected
		assertEquals(60, recorder.getCollectedAscent());
	}
}
