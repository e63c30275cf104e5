/*
 * Checks how the app batches the ids of seen objects and sends them to the tracing host, reading
 * back what the host holds through TracingApi.received(). The host also keeps traces of other
 * runs, so each test filters for its own: the first by a start time, the second by a prefix on the
 * first id. The first test drives the UI and shows that five detail views make one batch. The
 * second calls UsageTracing.instance().onLoadedObject directly and pins the batch sizes, a null
 * id, and that only one batch goes out at a time.
 */
package de.mirorix.tracing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import contentapi.TracingApi;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The usage traces of the objects a user sees, as the tracing host receives them. */
@RunWith(AppTestRunner.class)
public class UsageTracingTest {

	/** The traces of this aspect that the tracing host received and that are ours, as "project: ids". */
	private static List<String> received(String aspect, Predicate<TracingApi.Trace> ours) {
		// Built afresh from everything the host holds on each call, so repeated calls see newly
		// arrived traces; project "p" with ids [a, b] becomes "p: a,b".
		List<String> traces = new ArrayList<>();
		for (TracingApi.Trace trace : TracingApi.received()) {
			if (trace.aspect.equals(aspect) && ours.test(trace)) {
				traces.add(trace.project + ": " + String.join(",", trace.ids));
			}
		}
		return traces;
	}

	/** Waits (the app sends in the background) until the host has received that many traces of the aspect. */
	private static List<String> awaitReceived(AppDriver app, String aspect, Predicate<TracingApi.Trace> ours, int count) {
		// Polls for up to 10000 ms until at least count traces match, then reads once more; more
		// than count traces makes the caller's equality assert fail.
		app.await(() -> received(aspect, ours).size() >= count, 10000);
		return received(aspect, ours);
	}

	@Test
	public void detailsSeenAreTracedFiveAtATime() {
		// Taken before the app starts, so every trace of this run has a time at or after it and
		// older traces are left out.
		long started = System.currentTimeMillis();
		Predicate<TracingApi.Trace> since = trace -> trace.time >= started;
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.closeStartDialogs();
		app.tap("Touren");
		app.tap("Tourenliste");
		// Four details opened and left, one short of a batch, so nothing may have been sent yet.
		for (String tour : new String[] { "Hafelekarspitze über den Goetheweg", "Mittelgebirgsrunde Igls – Lans – Aldrans",
				"Rangger Köpfl von Oberperfuss", "Von der Hungerburg zur Arzler Alm" }) {
			app.tap(tour);
			app.back();
		}
		assertEquals(List.of(), received("detail", since));
		app.tap("Zirbenweg am Patscherkofel");
		// The fifth detail fills the batch, so exactly one trace carrying all five ids must
		// arrive.
		assertEquals(List.of("wanderregion: 1103,1105,1104,1101,1102"), awaitReceived(app, "detail", since, 1));
		// the list's rows seen wait for more teasers
		assertEquals(List.of(), received("teaser", since));
	}

	@Test
	public void teasersGoOutFortyAtATimeAndDetailsFiveOneBatchAtATime() {
		AppDriver app = new AppDriver().start();
		// ids of this run only, so that the host's traces of other runs don't count
		String run = Long.toString(System.nanoTime(), 36) + "-";
		// Only the first id is checked, which is enough because a batch here holds ids of this run
		// only.
		Predicate<TracingApi.Trace> ours = trace -> trace.ids.get(0).startsWith(run);
		UsageTracing tracing = UsageTracing.instance();
		List<String> teasers = new ArrayList<>();
		// Built up front so that the expected teaser trace can be joined from the same list.
		for (int i = 0; i < 40; i++) {
			teasers.add(run + "t" + i);
		}
		// Thirty-nine teasers, one below the batch of forty, so the teaser batch is held back.
		for (String id : teasers.subList(0, 39)) {
			tracing.onLoadedObject(UsageTracing.AspectX.TEASER, id);
		}
		for (int i = 1; i <= 4; i++) {
			tracing.onLoadedObject(UsageTracing.AspectX.DETAIL, run + i);
		}
		// A null id adds nothing, so after this call only four detail ids are held and no detail
		// batch is due.
		tracing.onLoadedObject(UsageTracing.AspectX.DETAIL, null);
		// Lets background sending run, so the empty results below mean nothing was sent, not that
		// it was still on its way.
		app.settle();
		assertEquals(List.of(), received("teaser", ours));
		assertEquals(List.of(), received("detail", ours));

		// the fortieth teaser goes out; the fifth detail, seen meanwhile, waits for the next one
		tracing.onLoadedObject(UsageTracing.AspectX.TEASER, teasers.get(39));
		// This makes five held detail ids, but the teaser batch is already going out and only one
		// batch is sent at a time.
		tracing.onLoadedObject(UsageTracing.AspectX.DETAIL, run + 5);
		assertEquals(List.of("wanderregion: " + String.join(",", teasers)), awaitReceived(app, "teaser", ours, 1));
		assertEquals(List.of(), received("detail", ours));
		tracing.onLoadedObject(UsageTracing.AspectX.DETAIL, run + 6);
		// %1$s repeats the run prefix for every id; six ids in one trace, because the sixth detail
		// found no batch in flight and everything held went out together.
		String first = String.format("wanderregion: %1$s1,%1$s2,%1$s3,%1$s4,%1$s5,%1$s6", run);
		assertEquals(List.of(first), awaitReceived(app, "detail", ours, 1));

		// what went out is not sent again
		for (int i = 7; i <= 11; i++) {
			tracing.onLoadedObject(UsageTracing.AspectX.DETAIL, run + i);
		}
		assertEquals(List.of(first, String.format("wanderregion: %1$s7,%1$s8,%1$s9,%1$s10,%1$s11", run)),
				awaitReceived(app, "detail", ours, 2));
	}
}
