/*
 * Feeds sensor events straight to SlopeAngleIndicator, with no activity involved, and checks what
 * it reports to its listener. Accelerometer readings give the slope angle, and orientation
 * readings give the changes in accuracy. Each case starts from a fresh indicator, so earlier
 * readings never enter the smoothing.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the slope angle rests on: the angle from the smoothed accelerometer, and its accuracy. */
@RunWith(AppTestRunner.class)
public class SlopeAngleIndicatorTest {

	/** What the indicator tells its listener: slopes, and "+"/"-" for accuracy reached or lost. */
	private final List<Object> heard = new ArrayList<>();
	private SlopeAngleIndicator indicator;

	private void fresh() {
		indicator = new SlopeAngleIndicator(RuntimeEnvironment.getApplication());
		heard.clear();
		indicator.registerSlopeListener(new ISlopeAngleListener() {
			@Override
			public void onNewSlope(float slope) {
				// The slope is rounded to one decimal, e.g. 84.13 becomes 84.1, so results compare
				// as exact floats.
				heard.add(Math.round(slope * 10) / 10f);
			}

			@Override
			public void onAccuratenessReached() {
				heard.add("+");
			}

			@Override
			public void onAccuratenessLost() {
				heard.add("-");
			}
		});
	}

	/**
	 * Returns the last thing heard, which may come from an earlier event if this one made no
	 * callback; if nothing has been heard yet it throws IndexOutOfBoundsException.
	 */
	private Object feed(int type, float... values) {
		indicator.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
				.setValues(values).setTimestamp(1).build());
		return heard.get(heard.size() - 1);
	}

	/** The slope in degrees after one reading of gravity (x, y) by a fresh indicator. */
	private Object slope(float x, float y) {
		fresh();
		return feed(Sensor.TYPE_ACCELEROMETER, x, y, 0);
	}

	@Test
	public void slopeIsTheDirectionOfGravityInAllFourQuadrants() {
		// A single reading into a fresh indicator gives the angle of (x, y) directly: (1, 1) is
		// 45° and (-1, -1) is -135°.
		assertEquals(45f, slope(1, 1));
		assertEquals(135f, slope(-1, 1));
		assertEquals(-135f, slope(-1, -1));
		assertEquals(-45f, slope(1, -1));
		// upright and upside down: the same as just beside it
		assertEquals(90f, slope(0, 9.81f));
		assertEquals(90f, slope(0.0001f, 9.81f));
		assertEquals(-90f, slope(0, -9.81f));
		// No gravity at all gives 0°.
		assertEquals(0f, slope(0, 0));
	}

	@Test
	public void readingsAreSmoothedSoThatATiltShowsGradually() {
		fresh();
		for (int i = 0; i < 40; i++) {
			feed(Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);
		}
		// a fifth of each new reading goes in
		assertEquals(84.1f, feed(Sensor.TYPE_ACCELEROMETER, 4.905f, 8.496f, 0));
		assertEquals(79.3f, feed(Sensor.TYPE_ACCELEROMETER, 4.905f, 8.496f, 0));
		for (int i = 0; i < 40; i++) {
			feed(Sensor.TYPE_ACCELEROMETER, 4.905f, 8.496f, 0);
		}
		assertEquals(60f, feed(Sensor.TYPE_ACCELEROMETER, 4.905f, 8.496f, 0));
	}

	@Test
	public void measurementIsAccurateOnlyWithPitchOrRollBetween30And150Degrees() {
		fresh();
		// orientation: azimuth, pitch, roll
		assertEquals("-", feed(Sensor.TYPE_ORIENTATION, 0, 10, -10));
		assertEquals("+", feed(Sensor.TYPE_ORIENTATION, 0, -45, 0));
		assertEquals("+", feed(Sensor.TYPE_ORIENTATION, 0, 0, 150));
		assertEquals("-", feed(Sensor.TYPE_ORIENTATION, 0, 29, 151));
		assertEquals("+", feed(Sensor.TYPE_ORIENTATION, 0, 30, 170));
		assertEquals("-", feed(Sensor.TYPE_ORIENTATION, 0, -170, 175));
	}
}
