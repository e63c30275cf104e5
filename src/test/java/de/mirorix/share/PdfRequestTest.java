/*
 * Checks how the PDF download screen turns the user's layout choices into a request for the PDF
 * service. The first test works on PdfLayoutOptions alone and pins the layout code, the block list
 * and the map scale code for each layout type. The scale code depends on the tour's length unless
 * the full-screen map is chosen. The other tests open DownloadPdfActivity through AppDriver and
 * read the request the system download manager was given. They also check that a scale chosen once
 * is kept for the next PDF, that declining the terms queues nothing, and that a failed download
 * shows a toast and no notification.
 */
package de.mirorix.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.mirorix.share.PdfLayoutOptions.LayoutType;
import de.mirorix.share.PdfLayoutOptions.MapScale;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.Arrays;
import java.util.List;

/** The PDF request built from the layout options: layout, blocks and scale codes, and the request the download asks. */
@RunWith(AppTestRunner.class)
public class PdfRequestTest {

	@Test
	public void layoutOptionsGiveTheCodesOfTheRequest() {
		// The complete tour lists all text blocks; asking for pictures adds both the pictures and
		// the legend block.
		PdfLayoutOptions complete = new PdfLayoutOptions(LayoutType.COMPLETE_TOUR);
		assertEquals("tour", complete.getLayoutCode());
		assertEquals("hardfacts,map,mapDetail,detail,comments,pois", complete.getBlocksCode());
		complete.includePictures(true);
		assertEquals("hardfacts,map,mapDetail,detail,comments,pois,pics,legend", complete.getBlocksCode());
		// the scale is the most detailed one allowed for the tour's length
		assertEquals("s25k", complete.getMapScaleCode(46500));
		assertEquals("s50k", complete.getMapScaleCode(46501));
		assertEquals("s100k", complete.getMapScaleCode(100000));
		assertEquals("s250k", complete.getMapScaleCode(186001));

		PdfLayoutOptions tourMap = new PdfLayoutOptions(LayoutType.TOUR_MAP);
		// The tour map layout ignores the picture choice: its blocks stay the hard facts and the
		// map.
		tourMap.includePictures(true);
		assertEquals("tour", tourMap.getLayoutCode());
		assertEquals("hardfacts,map", tourMap.getBlocksCode());

		// only the full-screen map takes the chosen scale
		PdfLayoutOptions fullscreen = new PdfLayoutOptions(LayoutType.FULLSCREEN_MAP);
		fullscreen.setMapScale(MapScale.SCALE_1_500000);
		assertEquals("mapDetail", fullscreen.getBlocksCode());
		// The full-screen map uses the chosen 1:500 000 even for a 1000-long tour, where the
		// length rule would give s25k.
		assertEquals("s500k", fullscreen.getMapScaleCode(1000));

		PdfLayoutOptions folded = new PdfLayoutOptions(LayoutType.FOLDED_MAP);
		folded.setMapScale(MapScale.SCALE_1_500000);
		assertEquals("pocketTour", folded.getLayoutCode());
		assertEquals("pocket,foldingInstruction", folded.getBlocksCode());
		// The folded map has its own layout and blocks and keeps the length rule, so the chosen
		// scale is ignored and a short tour gets s25k.
		assertEquals("s25k", folded.getMapScaleCode(1000));

		// the scales offered for a tour of 93.001 km
		List<String> offered = Arrays.asList(MapScale.getAllowedMapScales(93001).getChildsAsArray()).stream()
				.map(CharSequence::toString).collect(java.util.stream.Collectors.toList());
		// For 93001 the first allowed scale is 1:100 000, one step past the 93000 limit of 1:50
		// 000; the coarser scales follow.
		assertEquals(List.of("1 : 100 000", "1 : 250 000", "1 : 500 000"), offered);
		// Id 99 maps to the 1:25 000 scale.
		assertEquals(MapScale.SCALE_1_25000, MapScale.getById(99));
	}

	/**
	 * Opens the PDF screen alone, as the tour details do, with the tour's id, title and length as
	 * extras.
	 */
	private static AppDriver pdfScreen(String id, String title, int length) {
		Context context = RuntimeEnvironment.getApplication();
		AppDriver app = new AppDriver().start(new Intent(context, DownloadPdfActivity.class)
				.putExtra(DownloadPdfActivity.KEY_TOUR_ID, id).putExtra(DownloadPdfActivity.KEY_TOUR_TITLE, title)
				.putExtra(DownloadPdfActivity.KEY_TOUR_LENGTH, length));
		return app;
	}

	@Test
	public void downloadAsksForTheChosenMapOnTheApiHost() {
		// A tour of 23800 would get a finer scale by length, so the 1:100 000 seen in the request
		// comes from the user's choice.
		AppDriver app = pdfScreen("1105", "Mittelgebirgsrunde Igls: Lans, Aldrans", 23800);
		app.tap("Maßstab wählen");
		app.tap("1 : 100 000");
		assertTrue(app.texts().contains("Tourenverlauf auf mehreren Seiten\nMaßstab 1 : 100 000"));
		app.tap("Karte");
		app.tap("Ich akzeptiere die Teilnahmebedingungen");

		DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		// Accepting the terms queues exactly one download request with the system download
		// manager.
		assertEquals(1, shadowOf(manager).getRequestCount());
		DownloadManager.Request request = shadowOf(manager).getRequest(0);
		// The request carries the chosen scale code, the tour id, the layout code and only the map
		// block, since the map layout was tapped.
		assertEquals("http://127.0.0.1:8099/itextpdf2/generatePdf?requestType=result&scale=s100k&ids=1105&layout=tour"
				+ "&maptype=summer&workplace=wanderregion&blocks=mapDetail&language=de&fallback=true",
				shadowOf(request).getUri().toString());
		// The file name is the title with each run of spaces and punctuation turned into one
		// hyphen, followed by the layout and language: "Mittelgebirgsrunde Igls: Lans, Aldrans"
		// becomes "Mittelgebirgsrunde-Igls-Lans-Aldrans-tour-de.pdf".
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Mittelgebirgsrunde-Igls-Lans-Aldrans-tour-de.pdf"));

		// the next PDF starts with the scale chosen last; declining the terms downloads nothing
		app = pdfScreen("1103", "Hafelekarspitze über den Goetheweg", 4200);
		assertTrue(app.texts().contains("Tourenverlauf auf mehreren Seiten\nMaßstab 1 : 100 000"));
		app.tap("Wegbeschreibung");
		app.tap("Abbrechen");
		// Cancelling the terms closes the PDF screen, and the request count stays at the one made
		// earlier.
		assertFalse(app.current() instanceof DownloadPdfActivity);
		assertEquals(1, shadowOf(manager).getRequestCount());
	}

	@Test
	public void downloadThatFailsIsAnnounced() throws Exception {
		// An id the content server knows no tour for, so the PDF service gives no 2xx answer.
		AppDriver app = pdfScreen("9999", "Unbekannte Tour", 5000);
		app.hostServices();
		app.mountExternalStorage();
		app.tap("Die Tour");
		app.tap("Ich akzeptiere die Teilnahmebedingungen");
		// completeDownloads marks a download failed when the server doesn't answer 2xx, so no file
		// is written.
		assertEquals(List.of(), app.completeDownloads());
		assertEquals("Download fehlgeschlagen.", ShadowToast.getTextOfLatestToast());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A failed download posts no notification; only the toast tells the user.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}
}
