/*
 * Feeds GPS fixes to an AltimeterTask through Robolectric's location manager. Every call the task
 * makes on its registered listener is recorded as a string in heard, and the record is then
 * compared with the expected sequence.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.mirorix.location.LocationManagement;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the altimeter rests on: the height of a GPS fix, and what it reports without one. */
@RunWith(AppTestRunner.class)
public class AltimeterTaskTest {

	private final LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE);
	/** What the task tells its listener. */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Each callback appends one entry, so heard.toString() lists the calls in order, e.g. [1235,
	 * no signal].
	 */
	private final IAltitudeListener listener = new IAltitudeListener() {
		@Override
		public void onNewAltitude(long altitude) {
			heard.add(Long.toString(altitude));
		}

		@Override
		public void onNoSignal() {
			heard.add("no signal");
		}

		@Override
		public void onNoAltitudeValue() {
			heard.add("no altitude");
		}
	};

	@Before
	public void freshDevice() {
		// the app's singletons outlive a test in Robolectric's sandbox
		ReflectionHelpers.setStaticField(LocationManagement.class, "unique", null);
		LocationManagement.CURRENT_LOCATION = null;
	}

	@Test
	public void heightOfEachFixIsRoundedToWholeMetresAndAFixWithoutOneIsReported() {
		AppDriver device = new AppDriver();
		AltimeterTask task = new AltimeterTask();
		task.setUp();
		task.registerAltitudeListener(listener);
		// 1234.5 rounds up to 1235; the listener hears it at once, and getLastAltitude returns the
		// same value.
		device.gps(47.2692, 11.4041, 1234.5);
		assertEquals("[1235]", heard.toString());
		assertEquals(1235, task.getLastAltitude());

		// the GPS gives a fix a second at most
		device.waitRealMillis(1100);
		// 1234.4 rounds down to 1234.
		device.gps(47.2692, 11.4041, 1234.4);
		assertEquals("[1235, 1234]", heard.toString());

		device.waitRealMillis(1100);
		// setAltitude is never called on this fix, so it has no altitude.
		Location withoutHeight = new Location(LocationManager.GPS_PROVIDER);
		withoutHeight.setLatitude(47.2692);
		withoutHeight.setLongitude(11.4041);
		withoutHeight.setAccuracy(5);
		withoutHeight.setTime(System.currentTimeMillis());
		withoutHeight.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps).simulateLocation(withoutHeight);
		device.settle();
		// Such a fix brings two calls: onNoAltitudeValue, then onNewAltitude with
		// INVALID_ALTITUDE.
		assertEquals("[1235, 1234, no altitude, " + AltimeterTask.INVALID_ALTITUDE + "]", heard.toString());
	}

	@Test
	public void withGpsSwitchedOffTheListenerHearsThatThereIsNoSignal() {
		// The provider is switched off before setUp, so "no signal" is heard as soon as the
		// listener is registered, with no fix ever sent.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AltimeterTask task = new AltimeterTask();
		task.setUp();
		task.registerAltitudeListener(listener);
		assertEquals("[no signal]", heard.toString());
		assertEquals(AltimeterTask.INVALID_ALTITUDE, task.getLastAltitude());
	}
}
