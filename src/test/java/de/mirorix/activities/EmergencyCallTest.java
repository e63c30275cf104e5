/*
 * Checks the emergency call screen from the tools menu and the coordinate formatter behind it. The
 * screen waits for a position, shows it in degrees, minutes and seconds with the rounded altitude,
 * and offers a dial intent. The location singleton is cleared first so that the waiting text
 * appears.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import de.mirorix.location.LocationManagement;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

/** The emergency call from the tools menu shows the own position and dials 112. */
@RunWith(AppTestRunner.class)
public class EmergencyCallTest {

	@Before
	public void freshDevice() {
		// the app's singletons outlive a test in Robolectric's sandbox
		ReflectionHelpers.setStaticField(LocationManagement.class, "unique", null);
		LocationManagement.CURRENT_LOCATION = null;
	}

	@Test
	public void showsTheOwnPositionAndDialsTheEmergencyNumber() {
		AppDriver app = new AppDriver().start();
		app.closeStartDialogs();
		app.tap("Werkzeuge");
		app.tap("Notruf");
		assertTrue(app.current() instanceof EmergencyCallActivity);
		assertTrue(app.texts().toString(), app.texts().contains("Standort wird bestimmt …"));

		app.gps(47.2625, 11.4041, 1234.6);
		// 1234.6 m is shown rounded as 1235 m. For 47.2625°, 0.2625 × 60 = 15.75', which is 15'
		// plus 0.75 × 60 = 45".
		assertTrue(app.texts().toString(), app.texts().contains("47° 15' 45\" N, 11° 24' 15\" O\nHöhe über NN: 1235 m"));

		app.tap("112");
		// The dial request is the newest external intent, and ACTION_DIAL only prefills the
		// number.
		Intent dial = app.externalIntents.get(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());
	}

	@Test
	public void positionIsReadOutInDegreesMinutesAndSeconds() {
		LocationManagement location = LocationManagement.instance();
		assertEquals("47° 15' 45\"", location.getCoordinateDegreesString(47.2625));
		assertEquals("11° 0' 0\"", location.getCoordinateDegreesString(11));
		// 0.508333 × 60 = 30.49998', so 30' plus 29.9988" rounded to 30".
		assertEquals("0° 30' 30\"", location.getCoordinateDegreesString(0.508333));
		// 0.4041 × 60 = 24.246', so 24' plus 14.76" rounded to 15".
		assertEquals("11° 24' 15\"", location.getCoordinateDegreesString(11.4041));
		// seconds that round to a full minute carry into it
		assertEquals("47° 18' 0\"", location.getCoordinateDegreesString(47.3));
	}
}
