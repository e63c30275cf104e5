/*
 * Runs TourOrPoiSortingTask on a real list and DetailListAdapter and checks the result once the
 * task finishes: the list sorted in place, the adapter's section letters and positions rebuilt
 * from the new order, and the callback run after the sort. The task works off the test thread. The
 * test therefore polls, idling the main looper each round so that posted callbacks can run.
 */
package de.mirorix.comparators;

import static de.mirorix.api.ServedObjects.served;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import de.mirorix.adapters.DetailListAdapter;
import de.mirorix.fragments.IDetailListFragment.DetailListTabType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The list tab's sorting: the caller's list sorted in place, the letter index built on the new order, then the callback. */
@RunWith(AppTestRunner.class)
public class TourOrPoiSortingTaskTest {

	@Test
	public void sortsTheListThenIndexesItsLettersThenCallsBack() throws InterruptedException {
		List<TourOrPoi> list = new ArrayList<>(Arrays.asList(
				served("tour", "1102", "Zirbenweg am Patscherkofel", ""),
				served("tour", "1103", "Hafelekarspitze über den Goetheweg", ""),
				served("tour", "1104", "Rangger Köpfl von Oberperfuss", ""),
				served("tour", "1107", "Hungerburg Rundweg", ""),
				served("tour", "1101", "Arzler Alm", "")));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetailListAdapter adapter = new DetailListAdapter(activity, list);
		// -1 means the callback has not run yet. The callback stores 1 only if the list was
		// already sorted when it ran, and 0 otherwise.
		AtomicInteger sortedWhenCalledBack = new AtomicInteger(-1);

		// The task and the adapter share the same list object, so sorting it in place is what the
		// adapter indexes.
		new TourOrPoiSortingTask(list, new TourOrPoiAlphabetComparator(), adapter,
				() -> sortedWhenCalledBack.set(list.get(0).getId().equals("1101") ? 1 : 0)).executeWrapped(DetailListTabType.ALPHABET);
		// Up to 500 rounds of 10 ms, about five seconds, before the asserts fail on a callback
		// that never ran.
		for (int i = 0; i < 500 && sortedWhenCalledBack.get() < 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(1, sortedWhenCalledBack.get());
		assertEquals(Arrays.asList("1101", "1103", "1107", "1104", "1102"), ids(list));
		// Five tours give four letters: each distinct first letter appears once, in list order,
		// and the two H tours share one section.
		assertArrayEquals(new Object[] { "A", "H", "R", "Z" }, adapter.getSections());
		// "R" points at its place in the sorted list
		assertEquals(3, adapter.getPositionForSection(2));
	}

	private static List<String> ids(List<TourOrPoi> list) {
		List<String> ids = new ArrayList<>();
		for (TourOrPoi t : list) {
			ids.add(t.getId());
		}
		return ids;
	}
}
