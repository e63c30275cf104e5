/*
 * Fills the tour, POI, offer, condition, profile and public-transport page templates and checks
 * the generated HTML for what must and must not appear. load starts the content server, fetches
 * one detailed object by its id through OAApiV1 and attaches that object's weather. page calls
 * populateTemplate and then getGeneratedContent, in that order, since the content is read only
 * after the template has been filled. The profile and route tests build their objects by hand,
 * which lets them set only the facts they need; count tallies how often a text occurs.
 */
package de.mirorix.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.api.OAApiV1;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.RoutingResult;
import de.mirorix.start.AppTestRunner;

import java.util.Locale;

/**
 * The page templates filled from the objects of the content API stand-in: blocks show where the
 * object has the data (also sub-blocks named with dots), once per parse, with their variables.
 */
@RunWith(AppTestRunner.class)
public class TemplatesTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Starts the content server before the fetch and keeps the first returned object, then sets
	 * its weather from a second call with the same id so that weather blocks have data.
	 */
	private DetailedTourOrPoi load(String id) {
		contentapi.ContentApiServer.start();
		DetailedTourOrPoi o = OAApiV1.instance(mContext).receiveDetailedTourOrPoisFromWeb(id).iterator().next();
		o.setWeather(OAApiV1.instance(mContext).getWeather(id));
		return o;
	}

	private static String page(TemplateBase<DetailedTourOrPoi> template, DetailedTourOrPoi data) {
		template.populateTemplate(data);
		return template.getGeneratedContent();
	}

	@Test
	public void eachPageTemplateFillsTheBlocksOfWhatItsObjectHas() {
		// Tour 1102 fills the heading, the difficulty row, the forecast, its comments and the
		// author's source link.
		String tour = page(new TourTemplateNew(mContext), load("1102"));
		assertTrue(tour, tour.contains("<h1>Zirbenweg am Patscherkofel</h1>"));
		// quickfacts.difficulty within quickfacts, the weather's forecast within weather
		assertTrue(tour.contains("<tr><th>Schwierigkeit</th><td>leicht</td></tr>"));
		assertTrue(tour.contains("Heiter bis wolkig."));
		// two comments, each once
		assertEquals(1, count(tour, "Anna aus Hall"));
		assertEquals(1, count(tour, "Bergfreund Toni"));
		// author.source.sourceLink: the source has an address
		assertTrue(tour.contains("<a href=\"http://www.trail-portal.example/\">"));
		// no tip of safety, no mountaineering: their blocks stay out
		assertFalse(tour.contains("Sicherheitshinweise"));
		assertFalse(tour.contains("<!--"));

		// POI 1301 shows its opening hours and its hosts.
		String hut = page(new PoiTemplateNew(mContext), load("1301"));
		assertTrue(hut, hut.contains("Mittwoch bis Sonntag 10 bis 18 Uhr"));
		assertTrue(hut.contains("Familie Gruber"));
		// the winter room's facts have a heading of their own
		hut = page(new PoiTemplateNew(mContext), load("1302"));
		// The winter room's facts are joined inside one paragraph, each followed by "<br />", the
		// last one too.
		assertTrue(hut, hut.contains("<h3>Winterraum</h3>"));
		assertTrue(hut.contains("<p>Winterraum vorhanden<br />Winterraum mit 8 Lagern<br /></p>"));

		String offer = page(new OfferTemplate(mContext), load("1401"));
		assertTrue(offer, offer.contains("590 €"));
		assertTrue(offer.contains("openbookingurl://http://www.trail-portal.example/buchen/wanderwoche"));
		// the guided sunrise walk can't be booked here
		assertFalse(page(new OfferTemplate(mContext), load("1402")).contains("openbookingurl://"));

		// The condition report shows its warning text and its weather.
		String condition = page(new ConditionTemplate(mContext), load("1501"));
		assertTrue(condition, condition.contains("ohne Grödel nicht begehen"));
		assertTrue(condition.contains("Sonnig, morgens Frost."));
	}

	@Test
	public void profileShowsOnlyTheFactsItHas() {
		// Length 6300 shows as "6.3 km", time 210 as "3 Stunden 30 Minuten" (210 = 3·60 + 30), and
		// the profile id 91104 becomes the target of the fullscreen link.
		DetailedTourOrPoi tour = new DetailedTourOrPoi();
		tour.setTitle("Rangger Köpfl");
		tour.setLength(6300);
		tour.setTime(210);
		tour.setAscent(790);
		tour.setDescent(0);
		tour.setElevationProfile(new Gson().fromJson("{\"id\": \"91104\"}", ElevationProfile.class));
		String page = page(new ProfileTemplate(mContext), tour);
		assertTrue(page, page.contains("<h1>Rangger Köpfl</h1>"));
		assertTrue(page.contains("<td>6.3 km</td>"));
		assertTrue(page.contains("<td>3 Stunden 30 Minuten</td>"));
		// one of ascent and descent is enough to show both
		assertTrue(page.contains("<td>790 m</td>"));
		assertTrue(page.contains("<td>0 m</td>"));
		assertTrue(page.contains("href=\"fullscreen://91104\""));

		// An object with only a title leaves out the length, duration and ascent rows, and its
		// fullscreen link has an empty id.
		DetailedTourOrPoi flat = new DetailedTourOrPoi();
		flat.setTitle("Seerunde");
		page = page(new ProfileTemplate(mContext), flat);
		assertFalse(page, page.contains("Strecke"));
		assertFalse(page.contains("Dauer"));
		assertFalse(page.contains("Aufstieg"));
		assertTrue(page.contains("href=\"fullscreen://\""));

		// without a title the page stays empty
		page = page(new ProfileTemplate(mContext), new DetailedTourOrPoi());
		assertFalse(page, page.contains("<h1>"));
		assertFalse(page.contains("<h2>"));
	}

	@Test
	public void publicTransportRouteFillsTheRowOfAStepWithoutDistance() {
		// Two addresses make one leg at index 0, whose result is read from JSON with two walking
		// steps; only the second step has a distance text.
		RoutingContainer route = new RoutingContainer();
		route.addItem(place("Hauptbahnhof"));
		route.addItem(place("Stadtplatz"));
		// on foot, the first step's distance not given
		route.putResult(0, new Gson().fromJson("{\"status\": \"OK\", \"routes\": [{\"legs\": [{\"steps\": ["
				+ "{\"travel_mode\": \"WALKING\", \"distance\": {\"value\": 250}},"
				+ "{\"travel_mode\": \"WALKING\", \"distance\": {\"value\": 1200, \"text\": \"1200m\"}}]}]}]}", RoutingResult.class));
		DetailedTourOrPoi tour = new DetailedTourOrPoi();
		tour.setRoutingContainer(route);
		tour.setRoutingNetwork("Outdoor");
		String page = page(new OepnvTemplate(mContext), tour);
		// No "%s" may be left unfilled, even for the step whose distance has no text, and each of
		// the two steps gets its own rowspan="2" cell of class i1.
		assertFalse(page, page.contains("%s"));
		assertEquals(2, count(page, "rowspan=\"2\" class=\"i1\""));
	}

	/**
	 * An address in the German locale that carries only a feature name, which is enough for a stop
	 * in the route.
	 */
	private static RoutingAddress place(String name) {
		RoutingAddress address = new RoutingAddress(Locale.GERMAN);
		address.setFeatureName(name);
		return address;
	}

	/**
	 * Each search starts one character after the previous hit, so overlapping occurrences are
	 * counted too; a missing part gives 0.
	 */
	private static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}
}
