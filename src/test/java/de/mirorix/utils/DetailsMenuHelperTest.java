/*
 * Checks which details-menu entries DetailsMenuHelper.onPrepareOptionsMenu leaves visible for an
 * object. The real menu resource is inflated into a fresh MenuBuilder each time, and the visible
 * titles are collected. Objects come from object() with a type, an id, and a fixed category and
 * position. The tests then add a geometry, contact data, a position fix or list membership, and
 * compare the titles by their place in the list.
 */
package de.mirorix.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.location.Location;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.Address;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The details menu: which entries DetailsMenuHelper shows for which object (with the stand-in's menu). */
@RunWith(AppTestRunner.class)
public class DetailsMenuHelperTest {

	/**
	 * One activity, built and set up once, serves every menu in the test.
	 */
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void entriesFollowWhatTheObjectHasAndWhereTheUserIs() {
		DetailedTourOrPoi tour = object("tour", "1102");
		// With a geometry the tour offers directions, "Wegbeschreibung".
		tour.setGeometry("11.4608,47.2092,1964 11.4752,47.2120,2010");
		assertEquals(List.of("Mit Freunden teilen", "Aktuelle Bedingung anlegen", "Mehr", "Zum Merkzettel hinzufügen",
				"Offline speichern", "Wegbeschreibung", "Anfahrt", "Vorlage", "via E-Mail", "PDF herunterladen"), visible(tour));

		// with a position fix, the way there can be planned
		LocationManagement.CURRENT_LOCATION = new Location("gps");
		LocationManagement.CURRENT_LOCATION.setLatitude(47.26);
		LocationManagement.CURRENT_LOCATION.setLongitude(11.39);
		// Index 6 is the way-there entry, whose title changes once a position is known.
		assertEquals("Anfahrt planen mit …", visible(tour).get(6));

		// a kept object offers to be taken off the list
		OAApiV1.instance(mActivity).addToMerkzettel(tour);
		// Index 3 is the keep-list entry, which turns into its removal entry.
		assertEquals("Vom Merkzettel entfernen", visible(tour).get(3));
	}

	@Test
	public void contactEntriesNeedTheirDataAndOwnToursAreEditedNotShared() {
		DetailedTourOrPoi hut = object("hut", "1301");
		// "/" stands for no number
		hut.setPhone("/");
		hut.setAddress(new Gson().fromJson("{\"street\": \"Arzler Alm\", \"town\": \"Innsbruck\"}", Address.class));
		// Without a number neither the contact nor the mail entry appears; the address alone adds
		// "Adresse".
		assertEquals(List.of("Mit Freunden teilen", "Aktuelle Bedingung anlegen", "Mehr", "Zum Merkzettel hinzufügen",
				"Offline speichern", "Anfahrt", "Adresse"), visible(hut));
		hut.setPhone("+43 512 0000 01");
		hut.setEmail("alm@trail-portal.example");
		// With a number and a mail address, the two contact entries appear between "Anfahrt" and
		// "Adresse", at indices 6 and 7.
		assertEquals(List.of("Anfahrt", "Kontakt", "E-Mail schreiben mit …", "Adresse"), visible(hut).subList(5, 9));

		DetailedTourOrPoi planned = object("routingTour", "r1");
		planned.setGeometry("11.40,47.26 11.41,47.27");
		// A planned route shows no share or condition entries and offers "Bearbeiten".
		assertEquals(List.of("Mehr", "Zum Merkzettel hinzufügen", "Offline speichern", "Wegbeschreibung", "Anfahrt",
				"Bearbeiten", "Vorlage", "via E-Mail"), visible(planned));

		// a recorded track can't go on the list
		DetailedTourOrPoi track = object("gpxtrack", "t1");
		assertEquals(List.of("Mehr", "Offline speichern", "Anfahrt"), visible(track).subList(0, 3));
	}

	private static DetailedTourOrPoi object(String type, String id) {
		DetailedTourOrPoi o = new DetailedTourOrPoi();
		o.setType(type);
		o.setId(id);
		o.setTitle("Objekt " + id);
		o.setCategoryid("801");
		o.setLatitude(47.2092);
		o.setLongitude(11.4608);
		return o;
	}

	/** The titles of the entries shown, the action bar's first and then those of "more", in menu order. */
	private List<String> visible(DetailedTourOrPoi object) {
		// A fresh menu for each call, so visibility set by an earlier call cannot carry over.
		Menu menu = new MenuBuilder(mActivity);
		new MenuInflater(mActivity).inflate(R.menu.detailstabactivity_menu, menu);
		DetailsMenuHelper.onPrepareOptionsMenu(mActivity, object, menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Visible top-level items come in menu order, each followed right away by the visible
			// entries of its submenu, so "Mehr" comes before its own entries.
			if (item.isVisible()) {
				titles.add(String.valueOf(item.getTitle()));
			}
			if (item.hasSubMenu()) {
				for (int j = 0; j < item.getSubMenu().size(); j++) {
					if (item.getSubMenu().getItem(j).isVisible()) {
						titles.add(String.valueOf(item.getSubMenu().getItem(j).getTitle()));
					}
				}
			}
		}
		return titles;
	}
}
