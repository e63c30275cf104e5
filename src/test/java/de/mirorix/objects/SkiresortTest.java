/*
 * Builds Skiresort objects from small JSON strings with Gson and checks the open percentages they
 * report. Gson's fromJson accepts the unquoted names used here. The resort's own share is taken
 * from the API's openedPercentage if given, then from its lifts, then from its slopes, and only
 * while opened is true.
 */
package de.mirorix.objects;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.start.AppTestRunner;

/**
 * The open shares of a ski resort as the list rows and its pages show them: lifts by count, slopes
 * by length, the resort as a whole from either or from the share the API gives.
 */
@RunWith(AppTestRunner.class)
public class SkiresortTest {

	@Test
	public void liftsCountAndSlopesMeasureTheirOpenShare() {
		// 7 of 9 lifts: 77.8 rounds up
		assertEquals(78, resort("liftsTotal:9,liftsOpen:7").getOpenedLiftsPercentage());
		// 12 of 40 km of slopes
		assertEquals(30, resort("lengthTotal:40000,lengthOpen:12000").getOpenedSlopesPercentage());
		// more open than there are is all of them
		assertEquals(100, resort("liftsTotal:4,liftsOpen:5").getOpenedLiftsPercentage());
		// nothing counted is no share
		assertEquals(0, resort("liftsTotal:0,liftsOpen:0").getOpenedLiftsPercentage());
		// With no general object at all, the slopes share is 0.
		assertEquals(0, new Gson().fromJson("{opened:true}", Skiresort.class).getOpenedSlopesPercentage());
	}

	@Test
	public void theResortsShareFallsBackFromLiftsToSlopes() {
		// These figures give 0 % of lifts (0 of 5) and 25 % of slopes (2500 of 10000 m).
		String figures = "liftsTotal:5,liftsOpen:0,lengthTotal:10000,lengthOpen:2500";
		// an open resort whose lifts report nothing open shows its open slopes
		assertEquals(25, resort("opened:true", figures).getSkiresortOpenedPercentage());
		// a closed one stays closed
		assertEquals(0, resort("opened:false", figures).getSkiresortOpenedPercentage());
		// lifts running win over slopes
		assertEquals(40, resort("opened:true", "liftsTotal:5,liftsOpen:2,lengthTotal:10000,lengthOpen:2500")
				.getSkiresortOpenedPercentage());
		// the API's own share wins over both
		assertEquals(80, resort("opened:true,openedPercentage:80", figures).getSkiresortOpenedPercentage());
	}

	private static Skiresort resort(String general) {
		return resort("opened:true", general);
	}

	/**
	 * For example, ("opened:true", "liftsTotal:9,liftsOpen:7") becomes
	 * {opened:true,general:{liftsTotal:9,liftsOpen:7}}.
	 */
	private static Skiresort resort(String fields, String general) {
		return new Gson().fromJson("{" + fields + ",general:{" + general + "}}", Skiresort.class);
	}
}
