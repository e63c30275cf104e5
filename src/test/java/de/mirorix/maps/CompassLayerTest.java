/*
 * Feeds azimuth values to a CompassLayer as orientation sensor events and reads the direction and
 * degree texts back from its view. The layer is shared by all calls, so each heading() result
 * reflects only the event just sent. The second half changes the display rotation, which the layer
 * takes into account when it turns the azimuth into a heading.
 */
package de.mirorix.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppTestRunner;

/** The rule the compass rests on: the heading shown for the orientation sensor's azimuth. */
@RunWith(AppTestRunner.class)
public class CompassLayerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final CompassLayer layer = new CompassLayer(context);

	/** Feeds one azimuth and returns what the layer shows: direction and degrees. */
	private String heading(float azimuth) {
		// Only values[0], the azimuth, varies; the other two values stay 0.
		layer.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] { azimuth, 0, 0 }).setTimestamp(1).build());
		return ((TextView) layer.getView().findViewById(R.id.compassLayerDirection)).getText() + " "
				+ ((TextView) layer.getView().findViewById(R.id.compassLayerDegrees)).getText();
	}

	@Test
	public void azimuthGivesTheDirectionOfItsSectorCorrectedForTheScreenRotation() {
		assertEquals("N 0°", heading(0));
		// The degrees are cut to a whole number, not rounded: 22.9 shows 22 and 359.9 shows 359.
		// The sector edges lie between the tested pairs: N and NO between 22.9 and 23, SO and S
		// between 156 and 157, NW and N between 336.9 and 337.
		assertEquals("N 22°", heading(22.9f));
		assertEquals("NO 23°", heading(23));
		assertEquals("O 90°", heading(90));
		assertEquals("SO 156°", heading(156));
		assertEquals("S 157°", heading(157));
		assertEquals("SW 202°", heading(202));
		assertEquals("W 270°", heading(270));
		assertEquals("NW 336°", heading(336.9f));
		assertEquals("N 337°", heading(337));
		assertEquals("N 359°", heading(359.9f));

		// turned to landscape, the azimuth of the device's top is a quarter turn off the screen's
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// With ROTATION_90 a quarter turn is added, so 0 becomes 90 (O) and 300 wraps past 360 to
		// 30 (NO). With ROTATION_270 a quarter turn is taken off, so 315 gives 225 (SW).
		shadowOf(display).setRotation(Surface.ROTATION_90);
		assertEquals("O 90°", heading(0));
		assertEquals("NO 30°", heading(300));
		shadowOf(display).setRotation(Surface.ROTATION_270);
		assertEquals("SW 225°", heading(315));
	}
}
