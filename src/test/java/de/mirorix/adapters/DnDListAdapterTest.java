/*
 * Checks how DnDListAdapter keeps the planner's way points and the leg routes in the shared
 * RoutingContainer consistent when rows move or are deleted. It also checks how
 * DnDTrashcanListener turns a finished drag into a move or a removal. The adapter tests fill the
 * container before starting the planner activity, then build their own adapter on its fragment.
 * Routes sit at odd slots: the leg between points i and i + 1 is at 2i + 1, so A–B is at 1 and B–C
 * at 3.
 */
package de.mirorix.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.activities.TourPlanningActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.RoutingResult;
import de.mirorix.routing.TourPlanningFragmentBase;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;
import de.mirorix.utils.DnDTrashcanListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The tour planner's drag and drop: reordering keeps the way points and their routes in step; drops on the trash can delete. */
@RunWith(AppTestRunner.class)
public class DnDListAdapterTest {

	/**
	 * A way point with only a feature name, which is enough for names() to compare the order.
	 */
	private static RoutingAddress place(String name) {
		RoutingAddress address = new RoutingAddress(Locale.GERMAN);
		address.setFeatureName(name);
		return address;
	}

	/**
	 * getItem gives null for the trailing empty row, and it is kept as null in the list.
	 */
	private static List<String> names(DnDListAdapter adapter) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			RoutingAddress item = (RoutingAddress) adapter.getItem(i);
			names.add(item == null ? null : item.getFeatureName());
		}
		return names;
	}

	/** The tour planner, started with these way points in its container. */
	private static TourPlanningFragmentBase startPlanner(String... names) {
		// The points go into the container before the activity starts, so the planner opens with
		// them already in place.
		for (String name : names) {
			RoutingContainer.instance().addItem(place(name));
		}
		AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), TourPlanningActivity.class));
		// The planner's fragment is the one in fragment_container; the adapter under test is built
		// on it.
		return (TourPlanningFragmentBase) ((TourPlanningActivity) app.current()).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
	}

	@Test
	public void movingAndDeletingKeepTheWayPointsAndTheirRoutesInStep() {
		TourPlanningFragmentBase fragment = startPlanner("A", "B", "C");
		RoutingContainer container = RoutingContainer.instance();
		// the routes of the two legs
		RoutingResult ab = new Gson().fromJson("{\"status\": \"OK\"}", RoutingResult.class);
		RoutingResult bc = new Gson().fromJson("{\"status\": \"OK\"}", RoutingResult.class);
		container.putResult(1, ab);
		container.putResult(3, bc);
		DnDListAdapter adapter = new DnDListAdapter(fragment);
		// an empty row stays at the end to add one more
		assertEquals(Arrays.asList("A", "B", "C", null), names(adapter));

		// C to the top: A-B keeps its route, now as the second leg; C-A is to be computed
		adapter.moveItem(2, 0);
		assertEquals(Arrays.asList("C", "A", "B", null), names(adapter));
		assertEquals("C", container.getItem(0).getFeatureName());
		// Slot 3, between positions 1 and 2, is now A–B. The B–C leg no longer exists, and
		// checkResults lists slot 1, C–A, as the only one without a route.
		assertEquals(ab, container.getResult(3));
		assertEquals(Arrays.asList(1), container.checkResults());

		// dropped on the empty row: goes last, the empty row stays last
		adapter.moveItem(0, 3);
		assertEquals(Arrays.asList("A", "B", "C", null), names(adapter));
		assertEquals("C", container.getItem(2).getFeatureName());
		// Back to A, B, C: the A–B route returns to slot 1. Slot 3, B–C, is reported missing
		// because its route was dropped on the first move.
		assertEquals(ab, container.getResult(1));
		assertEquals(Arrays.asList(3), container.checkResults());

		// deleting the empty row changes nothing; deleting B drops both its legs
		adapter.deleteItem(3);
		assertEquals(Arrays.asList("A", "B", "C", null), names(adapter));
		adapter.deleteItem(1);
		assertEquals(Arrays.asList("A", "C", null), names(adapter));
		// Both of B's legs are gone, and the new A–C leg at slot 1 has no route. The container
		// holds two points; the empty row is not one of them.
		assertNull(container.getResult(1));
		assertEquals(2, container.getItemsSize());
	}

	@Test
	public void movingAWayPointBeforeTwoLegsKeepsBothRoutes() {
		TourPlanningFragmentBase fragment = startPlanner("A", "B", "C", "D");
		RoutingContainer container = RoutingContainer.instance();
		RoutingResult ab = new Gson().fromJson("{\"status\": \"OK\"}", RoutingResult.class);
		RoutingResult bc = new Gson().fromJson("{\"status\": \"OK\"}", RoutingResult.class);
		container.putResult(1, ab);
		container.putResult(3, bc);
		DnDListAdapter adapter = new DnDListAdapter(fragment);

		// D to the top: A-B and B-C keep their routes, each one leg further on
		adapter.moveItem(3, 0);
		assertEquals(Arrays.asList("D", "A", "B", "C", null), names(adapter));
		// Each route moves by two slots: A–B from 1 to 3, and B–C from 3 to 5.
		assertEquals(ab, container.getResult(3));
		assertEquals(bc, container.getResult(5));
	}

	@Test
	public void dropOnTheTrashCanDeletesElsewhereMoves() {
		View trashCan = new View(RuntimeEnvironment.getApplication());
		// 80 px high, at the top of the screen
		trashCan.layout(0, 0, 480, 80);
		DnDTrashcanListener listener = new DnDTrashcanListener(trashCan);
		final List<String> heard = new ArrayList<>();
		listener.addDnDListItemMoveListener(new DnDTrashcanListener.DnDListItemMoveListener() {
			@Override
			public void onItemMoved(int from, int to) {
				heard.add("moved " + from + " to " + to);
			}

			@Override
			public void onItemRemoved(int from) {
				heard.add("removed " + from);
			}
		});

		listener.startDragging(2, 200, 300, 200, 300);
		assertEquals(View.VISIBLE, trashCan.getVisibility());
		// A drop at (200, 300), off the can, with list target 0 is reported as a move from 2 to 0.
		listener.stopDragging(2, 0, 200, 300, 200, 300);
		assertEquals(View.INVISIBLE, trashCan.getVisibility());
		listener.startDragging(2, 200, 300, 200, 300);
		// The same drag ending at y 40, inside the can's 80 px, is reported as removal of item 2,
		// whatever list target is passed.
		listener.stopDragging(2, 1, 200, 40, 200, 40);
		// out of the list and not on the trash can: nothing happens
		listener.startDragging(1, 200, 300, 200, 300);
		listener.stopDragging(1, -1, 200, 600, 200, 600);
		// Only two events arrive. The drop with target −1, off the can, is not reported.
		assertEquals(Arrays.asList("moved 2 to 0", "removed 2"), heard);
	}
}
