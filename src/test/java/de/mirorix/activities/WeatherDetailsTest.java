/*
 * Follows a tour's page to the weather screen and checks the forecast on both. The page shows
 * temperatures adjusted to the tour's height, the pager holds four tabs, and the first period row
 * carries a sky picture, found by the recursive findRowTitle search over the window's view tree.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.List;

/** Weather: the forecast on an object's page and its days in the weather screen. */
@RunWith(AppTestRunner.class)
public class WeatherDetailsTest {

	@Test
	public void tourPageLeadsToTheForecastDaysAtTheToursHeight() {
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.closeStartDialogs();
		app.tap("Touren");
		app.tap("Tourenliste");
		app.tap("Zirbenweg am Patscherkofel");
		// the area's 14 °C and 3 °C at 580 m, 0.65 °C colder per 100 m up to the tour's 2040 m
		List<String> page = app.webPageText();
		assertTrue(page.toString(), page.contains("Höchstwert: 5 °C · Tiefstwert: -6 °C"));
		assertTrue(page.contains("Heiter bis wolkig."));

		app.tapLink("Ausführliche Wettervorhersage");
		assertTrue(app.describe(), app.current() instanceof WeatherDetailsActivity);
		ViewPager pager = (ViewPager) app.current().findViewById(R.id.navigation_grid_fragment_viewpager);
		// Four pager pages, one for each forecast day.
		assertEquals(4, pager.getAdapter().getCount());
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Heute"));
		assertTrue(texts.contains("5 °C"));
		assertTrue(texts.contains("Sonnig."));
		// each period of the day shows the picture of its sky (a drawable named after the sky's code)
		TextView morning = findRowTitle(app.current().getWindow().getDecorView());
		assertNotNull(app.describe(), morning);
		// getCompoundDrawables returns left, top, right and bottom, so index 2 is the drawable on
		// the right of the title.
		assertNotNull(morning.getCompoundDrawables()[2]);
	}

	/** The title of the first period row (label and time), which carries the sky's picture. */
	private static TextView findRowTitle(View view) {
		// A depth-first search in child order. The first TextView whose text starts with
		// "Vormittag " is returned, and null comes back when the tree has none. String.valueOf
		// keeps a null text from throwing.
		if (view instanceof TextView && String.valueOf(((TextView) view).getText()).startsWith("Vormittag ")) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findRowTitle(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
