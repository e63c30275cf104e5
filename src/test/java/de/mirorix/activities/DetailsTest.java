package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;
import de.mirorix.utils.ImageLoaderManager;

import java.io.File;
import java.util.List;

/** Object details: the page, its tabs, gallery, elevation profile, comments and menu. */
@RunWith(AppTestRunner.class)
public class DetailsTest {

	private static AppDriver mainMenu() {
		AppDriver app = new AppDriver().start();
		// the details screen binds the app's location service
		app.hostServices();
		app.closeStartDialogs();
		return app;
	}

	@Test
	public void tourFromTheListShowsItsPageGalleryProfileAndComments() throws Exception {
		AppDriver app = mainMenu();
		app.tap("Touren");
		app.tap("Tourenliste");
		app.tap("Zirbenweg am Patscherkofel");
		assertTrue(app.describe(), app.current() instanceof DetailsTabActivity);
		List<String> page = app.webPageText();
		assertTrue(page.toString(), page.contains("Zirbenweg am Patscherkofel"));
		assertTrue(page.contains("Strecke 7.1 km"));
		assertTrue(page.contains("Dauer 2 Stunden 30 Minuten"));
		// the comments of the tour, newest data from the stand-in
		assertTrue(page.contains("Kommentare (2)"));
		assertTrue(page.contains("Anna aus Hall"));
		// a tour with altitudes in its track has a profile tab
		assertTrue(app.texts().contains("Profil"));

		// once laid out, the page gets its pictures: the image loader fetches them into its cache
		app.renderWebPages();
		WebView web = webView(app.current().getWindow().getDecorView());
		for (int i = 0; i < 50 && shadowOf(web).getLastEvaluatedJavascript() == null; i++) {
			app.waitRealMillis(100);
		}
		String script = shadowOf(web).getLastEvaluatedJavascript();
		assertTrue(script, script.startsWith("document.getElementById('image"));
		// the picture's file name, relative to the page's base, where the image loader keeps it
		String file = script.substring(script.indexOf(".src='") + 6, script.lastIndexOf('\''));
		String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
		assertEquals("file:///" + ImageLoaderManager.getImageLoaderCacheDir(app.current()) + "/", base);
		assertTrue(new File(ImageLoaderManager.getImageLoaderCacheDir(app.current()), file).length() > 0);

		app.tap("Bilder");
		app.tap("Blick ins Wipptal");
		assertTrue(app.describe(), app.current() instanceof GalleryPager);
		assertEquals(1, ((ViewPager) app.current().findViewById(R.id.fragment_container)).getCurrentItem());
		app.back();

		// a comment's photo opens in the gallery
		app.tap("Details");
		app.tapLink("commentgallery://0/0");
		assertTrue(app.describe(), app.current() instanceof GalleryPager);
		assertEquals(List.of("Zirben im Abendlicht"), app.texts().subList(0, 1));
		app.back();

		app.tap("Profil");
		assertTrue(app.webPageText().toString(), app.webPageText().contains("Aufstieg 180 m"));
		// the full-screen profile carries the tour's title through its link
		app.tap("Details");
		app.tapLink("Höhenprofil im Vollbild anzeigen");
		assertTrue(app.describe(), app.current() instanceof WebViewActivity);
		assertEquals("Zirbenweg am Patscherkofel", app.current().getIntent().getStringExtra("headerText"));
		assertTrue(app.webPage(), app.webPage().contains("/91102/t"));

		// a full-screen link whose picture was never filled in opens nothing
		app.back();
		web = webView(app.current().getWindow().getDecorView());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fullscreen://{elevationImageId}/{elevationImageTitle}");
		app.settle();
		assertTrue(app.describe(), app.current() instanceof DetailsTabActivity);
	}

	@Test
	public void directLinkOfTheDynamicMenuOpensTheTourAndItsMenu() {
		AppDriver app = mainMenu();
		app.tap("Aktuelles");
		// menu://tour/1103/
		app.tap("Tour des Monats: Hafelekarspitze");
		assertTrue(app.describe(), app.current() instanceof DetailsTabActivity);
		List<String> page = app.webPageText();
		assertTrue(page.toString(), page.contains("Hafelekarspitze über den Goetheweg"));
		assertTrue(page.contains("Nur bei trockenen Verhältnissen begehen; Altschneefelder im Frühsommer."));

		app.tapMenu("Zum Merkzettel hinzufügen");
		app.tapMenu("Vom Merkzettel entfernen");
		app.tapMenu("Zum Merkzettel hinzufügen");
		// the menu's offline and PDF entries open their screens without failing
		app.tapMenu("Offline speichern");
		assertTrue(app.describe(), app.dialog() != null);
		app.back();
		app.tapMenu("PDF herunterladen");
		assertFalse(app.current() instanceof DetailsTabActivity);
		app.back();
		app.back();
		app.back();
		app.tap("Merkzettel");
		assertTrue(app.waitFor("Hafelekarspitze über den Goetheweg").contains("Hafelekarspitze über den Goetheweg"));
	}

	private static WebView webView(View view) {
		if (view instanceof WebView && view.isShown()) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView web = webView(((ViewGroup) view).getChildAt(i));
				if (web != null) {
					return web;
				}
			}
		}
		return null;
	}
}
