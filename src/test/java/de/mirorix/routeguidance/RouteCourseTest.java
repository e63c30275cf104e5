/*
 * Builds a RouteCourse over a small L-shaped route, places the user with a fixed position, and
 * checks three things: the next turn, its distance, and whether the user has left the route. It
 * also checks how Direction sorts turn angles into bins. Points are written as
 * longitude,latitude,altitude and separated by spaces. At about 47.26° north, 0.001° of latitude
 * is about 111 m and 0.001° of longitude is about 75.5 m.
 */
package de.mirorix.routeguidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.location.LocationManagement;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Direction and distance to the next crossing along a route, and the off-route decision. */
@RunWith(AppTestRunner.class)
public class RouteCourseTest {

	/** 556 m north, a right turn, 528 m east, a left turn, 556 m north. */
	private static final String GEOMETRY = "11.40000,47.26000,580 11.40000,47.26500,590 11.40700,47.26500,600 11.40700,47.27000,610";
	/**
	 * The two crossings lie on the two bends of GEOMETRY; x is the longitude, y the latitude, z
	 * the altitude.
	 */
	private static final String CROSSINGS = "[{\"degree\": 3, \"x\": 11.40000, \"y\": 47.26500, \"z\": 590},"
			+ " {\"degree\": 4, \"x\": 11.40700, \"y\": 47.26500, \"z\": 600}]";

	/**
	 * The position is handed over only through the static LocationManagement.CURRENT_LOCATION,
	 * which every call overwrites. So each course must be read before the next courseAt call.
	 */
	private static RouteCourse courseAt(String geometry, String crossings, double lat, double lon) {
		Location position = new Location("gps");
		position.setLatitude(lat);
		position.setLongitude(lon);
		LocationManagement.CURRENT_LOCATION = position;

		DetailedTourOrPoi tour = new DetailedTourOrPoi();
		tour.setGeometry(geometry);
		// 1640 m is the sum of the three parts: 556 + 528 + 556.
		tour.setLength(1640);
		// The input takes a round trip through a Bundle, the same way it does when passed between
		// screens.
		GuidanceInput input = GuidanceInput.loadFromBundle(GuidanceInput.createBundle(tour));
		if (crossings != null) {
			input.setCrossings(new ArrayList<>(Arrays.asList(new Gson().fromJson(crossings, Crossing[].class))));
		}
		RouteCourse course = new RouteCourse(geometry);
		course.init(input);
		// updateUserPosition must accept the position; otherwise nothing read from the course
		// afterwards would mean anything.
		assertTrue(course.updateUserPosition(null));
		return course;
	}

	@Test
	public void nextTurnAndItsDistanceFollowThePosition() {
		// at the start: right turn after 556 m, the left turn further on is not yet told
		RouteCourse course = courseAt(GEOMETRY, CROSSINGS, 47.26000, 11.40000);
		assertEquals(Direction.RIGHT, course.getDirectionAtNextCrossing());
		assertEquals("556 m", course.getDistanceToNextCrossing().getValueWithUnit());
		// The left turn is 556 + 528 = 1084 m away, too far ahead to be told yet.
		assertNull(course.getDirectionAtCrossingAfterNext());
		assertEquals(1640, course.getRemainingDistance(), 2);

		// half way along the middle part: left after 265 m
		course = courseAt(GEOMETRY, CROSSINGS, 47.26500, 11.40350);
		assertEquals(Direction.LEFT, course.getDirectionAtNextCrossing());
		assertEquals("265 m", course.getDistanceToNextCrossing().getValueWithUnit());

		// shortly before the right turn, with the left one 528 m after it: not told yet;
		// on the last part only the end is left
		course = courseAt(GEOMETRY, CROSSINGS, 47.26460, 11.40000);
		assertEquals(Direction.RIGHT, course.getDirectionAtNextCrossing());
		assertNull(course.getDistanceCrossingAfterNext());
		// 0.002° short of the end is about 222 m, and with no turn left the next direction is
		// TARGET.
		course = courseAt(GEOMETRY, CROSSINGS, 47.26800, 11.40700);
		assertEquals(Direction.TARGET, course.getDirectionAtNextCrossing());
		assertEquals("222 m", course.getDistanceToNextCrossing().getValueWithUnit());

		// without crossings from the server the bends of the line are the crossings
		course = courseAt(GEOMETRY, null, 47.26000, 11.40000);
		assertEquals(Direction.RIGHT, course.getDirectionAtNextCrossing());
		assertEquals("556 m", course.getDistanceToNextCrossing().getValueWithUnit());
		// a slight bend is none
		course = courseAt("11.40000,47.26000,580 11.40000,47.26500,590 11.40100,47.27000,600", null, 47.26000, 11.40000);
		assertEquals(Direction.TARGET, course.getDirectionAtNextCrossing());
	}

	@Test
	public void leavingTheRouteIsNoticedBeyond25Metres() {
		// 20 m beside the middle part: still on it
		RouteCourse course = courseAt(GEOMETRY, CROSSINGS, 47.26482, 11.40350);
		assertFalse(course.userLeavedRoute());
		assertNull(course.createBeeline());
		// 222 m south of it: off the route, with the way back drawn
		course = courseAt(GEOMETRY, CROSSINGS, 47.26300, 11.40350);
		assertTrue(course.userLeavedRoute());
		assertEquals("222 m", course.getDistanceToRoute().getValueWithUnit());
		assertEquals(2, course.createBeeline().getPoints().size());
	}

	@Test
	public void turnAnglesAreBinned() {
		// The bins are: below 12.5° STRAIGHT, from 12.5° HALF_RIGHT, from 57.5° RIGHT, from 112.5°
		// FULL_RIGHT. Negative angles mirror these to the left.
		assertEquals(Direction.STRAIGHT, Direction.getByAngle(12.4f));
		assertEquals(Direction.HALF_RIGHT, Direction.getByAngle(12.5f));
		assertEquals(Direction.RIGHT, Direction.getByAngle(57.5f));
		assertEquals(Direction.FULL_RIGHT, Direction.getByAngle(112.5f));
		assertEquals(Direction.HALF_LEFT, Direction.getByAngle(-12.6f));
		assertEquals(Direction.LEFT, Direction.getByAngle(-57.6f));
		assertEquals(Direction.FULL_LEFT, Direction.getByAngle(-112.6f));
		// 180° counts as FULL_RIGHT, not as a left turn.
		assertEquals(Direction.FULL_RIGHT, Direction.getByAngle(180f));
	}
}
