/*
 * Checks JsonSerializer, the singleton through which the data providers read and write JSON. It
 * reads single objects from a wrapped answer or a plain object, and reads typed collections picked
 * by position across all arrays of an answer. It writes collections with each element's runtime
 * class, so a subclass's own fields survive a round trip. Test data comes from object(), a minimal
 * poi with id, type, title and geometry, fed in by stream() as UTF-8 bytes.
 */
package de.mirorix.api;

import static de.mirorix.api.ServedObjects.served;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.start.AppTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** How the data providers read and write JSON: wrapped answers, arrays read by position, runtime classes written. */
@RunWith(AppTestRunner.class)
public class JsonSerializerTest {

	private final JsonSerializer serializer = JsonSerializer.instance();

	private static String object(String id) {
		return "{\"id\":\"" + id + "\",\"frontendtype\":\"poi\",\"title\":\"Objekt " + id + "\",\"geometry\":\"11.39,47.26\"}";
	}

	private static InputStream stream(String json) {
		return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void aWrappedAnswerGivesTheFirstObjectOfItsFirstField() throws IOException {
		// the shape of /oois/<ids>: {"data": [ ... ]}
		WebTourOrPoi first = serializer.deserializeObjectFromStream(
				stream("{\"data\":[" + object("1101") + "," + object("1102") + "],\"more\":[" + object("1103") + "]}"), WebTourOrPoi.class, true);
		assertEquals("1101", first.getId());
		// With false, the stream itself is the object.
		WebTourOrPoi plain = serializer.deserializeObjectFromStream(stream(object("1201")), WebTourOrPoi.class, false);
		assertEquals("1201", plain.getId());
	}

	@Test
	public void collectionsAreReadByPositionAcrossTheArraysOfAnAnswer() throws IOException {
		String answer = "{\"tours\":[" + object("0") + "," + object("1") + "],\"pois\":[" + object("2") + "," + object("3") + "," + object("4") + "]}";
		List<WebTourOrPoi> result = new ArrayList<>();
		result.add(new WebTourOrPoi());
		// positions count on across arrays; what was in the result before is gone
		serializer.deserializeTypedCollectionFromStream(stream(answer), WebTourOrPoi.class, new HashSet<>(Arrays.asList(1, 3)), true, true, result);
		assertEquals(Arrays.asList("1", "3"), ids(result));
		// without wrap-up only the first array is read
		serializer.deserializeTypedCollectionFromStream(stream(answer), WebTourOrPoi.class, null, true, false, result);
		// A null position set takes every element, so both tours come back, and pois is not read.
		assertEquals(Arrays.asList("0", "1"), ids(result));
	}

	/** A kind of TourOrPoi with a field of its own, as DetailedTourOrPoi is. */
	static class NotedTour extends TourOrPoi {
		/**
		 * The subclass's own field; it can only come back if it was written out.
		 */
		String note;
	}

	@Test
	public void objectsAreWrittenWithTheirRuntimeClassAndReadBack() throws IOException {
		// Gson fills the subclass field note directly from the JSON.
		NotedTour noted = new Gson().fromJson("{\"id\":\"1102\",\"title\":\"Zirbenweg am Patscherkofel\",\"note\":\"im Juni noch Schnee\"}", NotedTour.class);
		Collection<TourOrPoi> list = Arrays.asList(served("tour", "1101", "Von der Hungerburg zur Arzler Alm", "", "77", "1022201", "1022203"), noted);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serializer.serializeTypedCollectionToStream(out, list);

		List<NotedTour> read = new ArrayList<>();
		// Both elements are read back as NotedTour. The first keeps its regions and the second its
		// note, since each was written with its runtime class.
		serializer.deserializeTypedCollectionFromStream(stream(out.toString("UTF-8")), NotedTour.class, null, false, false, read);
		assertEquals(Arrays.asList("1022201", "1022203"), read.get(0).getRegions());
		assertEquals("im Juni noch Schnee", read.get(1).note);

		out = new ByteArrayOutputStream();
		// The cast makes the argument's static type the base class; the note still comes through.
		serializer.serializeObjectToStream(out, (TourOrPoi) noted);
		NotedTour again = serializer.deserializeObjectFromStream(stream(out.toString("UTF-8")), NotedTour.class, false);
		assertEquals("im Juni noch Schnee", again.note);
		assertEquals("Zirbenweg am Patscherkofel", again.getTitle());
	}

	private static List<String> ids(List<WebTourOrPoi> list) {
		List<String> ids = new ArrayList<>();
		for (WebTourOrPoi t : list) {
			ids.add(t.getId());
		}
		return ids;
	}
}
