/*
 * Checks the routing layer end to end. Routing builds requests from the selected network and the
 * options held in RoutingContainer, sends them to ContentApiServer, and turns the answers into
 * RoutingResult objects. The network selection and RoutingContainer.instance() are shared static
 * state, so within one test each option set stays in force for the calls after it. The last test
 * parses a fixed answer with Gson and checks the derived totals, the joined geometry, the step
 * boundaries and the map bounds.
 */
package de.mirorix.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.maps.MapRoutingResult;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routeguidance.Crossings;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The routing requests built for each network, engine and option, answered by the routing server
 * stand-in, and the parsing of routes and crossings.
 */
@RunWith(AppTestRunner.class)
public class RoutingTest {

	/**
	 * Fixed way points given as latitude and longitude, shared by all tests.
	 */
	private static final RoutingAddress STATION = at(47.2632, 11.4008);
	private static final RoutingAddress HUNGERBURG = at(47.2866, 11.3986);
	private static final RoutingAddress HALL = at(47.2810, 11.5080);
	private static final RoutingAddress VALLEY_STATION = at(47.2275, 11.4155);
	private static final RoutingAddress SUMMIT = at(47.2075, 11.4655);

	/**
	 * The server is started before every test, because every test here except the last sends
	 * requests to it.
	 */
	@Before
	public void server() {
		contentapi.ContentApiServer.start();
	}

	private static RoutingAddress at(double lat, double lon) {
		RoutingAddress address = new RoutingAddress(Locale.GERMAN);
		address.setLatitude(lat);
		address.setLongitude(lon);
		return address;
	}

	private static List<RoutingResult.Step> steps(RoutingResult result) {
		// Takes the steps of the first leg of the first route; this throws if the answer has no
		// route.
		return result.getRoutes().get(0).getLegs().get(0).getSteps();
	}

	@Test
	public void eachNetworkAsksForItsOwnWaysSpeedAndEngine() {
		Routing.setSelectedRoutingNetwork("Outdoor");
		RoutingResult walk = Routing.getRoutingGeometry(STATION, HUNGERBURG);
		assertEquals("WALKING", steps(walk).get(0).getTravelMode());
		// The walking route is 3131 m, within 1 m.
		assertEquals(3131, Routing.getTourDistance(walk), 1);

		// both bike networks ask the router's "cycling" network, each at its own speed
		Routing.setSelectedRoutingNetwork("Cycling");
		RoutingResult bike = Routing.getRoutingGeometry(STATION, HALL);
		assertEquals("CYCLING", steps(bike).get(0).getTravelMode());
		Routing.setSelectedRoutingNetwork("RacingBike");
		RoutingResult racingBike = Routing.getRoutingGeometry(STATION, HALL);
		// Both bike networks give the same distance; only the duration differs.
		assertEquals(Routing.getTourDistance(bike), Routing.getTourDistance(racingBike), 0);
		// The racing bike takes three quarters of the city bike's time, within 0.03.
		assertEquals(15.0 / 20, Routing.getTourDuration(racingBike) / Routing.getTourDuration(bike), 0.03);

		// the ski network asks the ski engine, which routes over the lifts and knows nothing outside
		Routing.setSelectedRoutingNetwork("Skiing");
		RoutingResult ski = Routing.getRoutingGeometry(VALLEY_STATION, SUMMIT);
		assertEquals("SKIING", steps(ski).get(0).getTravelMode());
		// On the ski network the route is made of two steps.
		assertEquals(2, steps(ski).size());
		// A start outside the ski network gets no route.
		assertNull(Routing.getRoutingGeometry(STATION, SUMMIT));

		// an unknown name falls back to walking; a place off the network has no route on either engine
		Routing.setSelectedRoutingNetwork("Unknown");
		assertEquals(RoutingNetwork.Outdoor, Routing.getSelectedRoutingNetwork());
		assertNull(Routing.getRoutingGeometry(STATION, at(48.2, 16.37)));
		// A null start gives null rather than an exception.
		assertNull(Routing.getRoutingGeometry(null, HALL));
	}

	@Test
	public void wayOptionsGoWithTheRequest() {
		Routing.setSelectedRoutingNetwork("Outdoor");
		RoutingContainer options = RoutingContainer.instance();
		double byNetwork = Routing.getTourDistance(Routing.getRoutingGeometry(STATION, HUNGERBURG));
		// Cost function 1 gives the shortest way: 2985 m, less than the network's default.
		options.setCostf(1);
		RoutingResult shortest = Routing.getRoutingGeometry(STATION, HUNGERBURG);
		assertEquals(2985, Routing.getTourDistance(shortest), 1);
		assertTrue(Routing.getTourDistance(shortest) < byNetwork);
		// an unknown cost function is the network's
		options.setCostf(7);
		assertEquals(byNetwork, Routing.getTourDistance(Routing.getRoutingGeometry(STATION, HUNGERBURG)), 0);

		// twice the speed: the walk along the valley takes about half the time
		options.setCostf(0);
		double at4 = Routing.getTourDuration(Routing.getRoutingGeometry(STATION, HALL));
		options.setSpeed(8);
		double at8 = Routing.getTourDuration(Routing.getRoutingGeometry(STATION, HALL));
		assertEquals(0.5, at8 / at4, 0.05);

		// with crossings: the junctions passed
		RoutingResult withCrossings = Routing.getRoutingGeometryWithCrossings(STATION, HUNGERBURG);
		assertEquals(3, withCrossings.getRoutes().get(0).getCrossings().size());
		assertEquals(47.2686, withCrossings.getRoutes().get(0).getCrossings().get(0).getLatLng().latitude, 1e-6);
		assertNull(Routing.getRoutingGeometry(STATION, HUNGERBURG).getRoutes().get(0).getCrossings());
	}

	@Test
	public void publicTransportOptionsOfTheLegGoWithTheRequest() {
		Routing.setSelectedRoutingNetwork("Outdoor");
		RoutingContainer container = RoutingContainer.instance();

		List<String> all = modes(Routing.getRoutingGeometry(STATION, HALL, true, 0));
		assertTrue(all.toString(), all.contains("BUS") || all.contains("COMMUTERTRAIN") || all.contains("TRAIN"));

		// only trains
		container.putOption(0, new ArrayList<>(Arrays.asList(false, true)));
		for (String mode : modes(Routing.getRoutingGeometry(STATION, HALL, true, 0))) {
			// Walking stays allowed; every other mode must end in TRAIN.
			assertTrue(mode, mode.equals("WALKING") || mode.endsWith("TRAIN"));
		}
		// only what takes bikes: no bus
		container.putOption(0, new ArrayList<>(Arrays.asList(true, false)));
		assertFalse(modes(Routing.getRoutingGeometry(STATION, HALL, true, 0)).contains("BUS"));
	}

	private static List<String> modes(RoutingResult result) {
		List<String> modes = new ArrayList<>();
		for (RoutingResult.Step step : steps(result)) {
			modes.add(step.getTravelMode());
		}
		return modes;
	}

	@Test
	public void crossingsAreFoundAlongAGeometry() {
		// the tour from the Hungerburg to the Arzler Alm passes one junction
		Crossings crossings = Routing.getCrossingsForGeometry("11.3986,47.2866,860 11.4021,47.2874,885 11.4063,47.2881,910 11.4102,47.2886,960 11.4133,47.2889,1067");
		assertEquals(1, crossings.getCrossings().size());
		assertEquals(47.2881, crossings.getCrossings().get(0).getLatLng().latitude, 1e-6);
		assertEquals(11.4063, crossings.getCrossings().get(0).getLatLng().longitude, 1e-6);
		assertEquals(910, crossings.getCrossings().get(0).getAltitude(), 0);
		// An empty or null geometry gives no crossings.
		assertNull(Routing.getCrossingsForGeometry(""));
		assertNull(Routing.getCrossingsForGeometry(null));
	}

	/**
	 * One leg with two steps: 1092 + 513 = 1605 m and 3600 + 1800 = 5400 s.
	 */
	private static final String ROUTE = "{\"status\": \"OK\", \"routes\": [{"
			+ "\"crossings\": [{\"degree\": 3, \"x\": 11.3933, \"y\": 47.2686, \"z\": 574}],"
			+ "\"legs\": [{\"distance\": {\"value\": 1605, \"text\": \"1605m\"}, \"duration\": {\"value\": 5400, \"text\": \"90 min\"},"
			+ "\"steps\": ["
			+ "{\"distance\": {\"value\": 1092}, \"duration\": {\"value\": 3600}, \"geom\": \"11.4008,47.2632,582 11.3933,47.2686,574 11.3956,47.2702,576\", \"travel_mode\": \"WALKING\"},"
			+ "{\"distance\": {\"value\": 513}, \"duration\": {\"value\": 1800}, \"geom\": \"11.3956,47.2702,576 11.3990,47.2742,572\", \"travel_mode\": \"BUS\","
			+ " \"travel_line\": \"J\", \"travel_start\": {\"hour\": \"7\", \"minute\": \"5\"}, \"travel_end\": {\"hour\": \"12\", \"minute\": \"30\"},"
			+ " \"mentz_info\": {\"name\": \"Linie J\", \"from\": {\"name\": \"Congress\", \"platformName\": \"Steig 1\"}, \"to\": {\"name\": \"Löwenhaus\"}}}"
			+ "]}]}]}";

	@Test
	public void routeAnswerIsParsedIntoDistanceDurationGeometryAndCrossings() {
		RoutingResult result = new Gson().fromJson(ROUTE, RoutingResult.class);
		assertTrue(result.isValid());
		assertEquals(1605, Routing.getTourDistance(result), 0);
		// getTourDuration reports minutes: 5400 s / 60 = 90.
		assertEquals(90, Routing.getTourDuration(result), 0);
		assertEquals("1 Stunde 30 Minuten", Routing.getTourDurationAsString(result));
		// The steps' geometries are joined with a space, so the point the two steps share appears
		// twice.
		assertEquals("11.4008,47.2632,582 11.3933,47.2686,574 11.3956,47.2702,576 11.3956,47.2702,576 11.3990,47.2742,572",
				Routing.getTourGeometryString(result));
		RoutingResult.Step bus = steps(result).get(1);
		// Hour "7" and minute "5" are padded to 07:05.
		assertEquals("07:05", bus.getTravelStart().getReadableTimeString());
		assertEquals("12:30", bus.getTravelEnd().getReadableTimeString());
		assertEquals("Congress", bus.getMentzInfo().getFrom().getName());

		// two legs of a tour: the steps end at 3, 5, then 8 and 10 points of the joined geometry
		RoutingContainer container = new RoutingContainer();
		container.putResult(1, result);
		container.putResult(3, new Gson().fromJson(ROUTE, RoutingResult.class));
		assertEquals(Arrays.asList(3, 5, 8, 10), Routing.getRoutingStepSizes(container));
		assertEquals(3210, Routing.getTourDistance(container.getResultValues().toArray(new RoutingResult[0])), 0);

		// on the map: totals of the legs (minutes), the crossings, bounds around the way points
		MapRoutingResult onMap = new MapRoutingResult(new RoutingAddress[] { STATION, null, HUNGERBURG }, result);
		assertEquals(1605, onMap.getOverallDistance(), 0);
		assertEquals(90, onMap.getOverallTime(), 0);
		assertEquals(11.3933, onMap.getCrossings().get(0).getLatLng().longitude, 0);
		assertEquals(47.2866, onMap.getBounds().northeast.latitude, 1e-9);
		assertEquals(11.3986, onMap.getBounds().southwest.longitude, 1e-9);

		// an answer other than OK is no route
		assertFalse(new Gson().fromJson("{\"status\": \"NOT_FOUND\"}", RoutingResult.class).isValid());
		assertFalse(new Gson().fromJson("{}", RoutingResult.class).isValid());
		// A Crossings answer with status OK keeps its empty list; without a status it is not
		// valid.
		assertNotNull(new Gson().fromJson("{\"status\": \"OK\", \"crossings\": []}", Crossings.class).getCrossings());
		assertFalse(new Gson().fromJson("{\"crossings\": []}", Crossings.class).isValid());
	}
}
