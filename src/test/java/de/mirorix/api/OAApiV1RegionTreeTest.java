/*
 * Tests two region-tree operations of OAApiV1 on a small tree parsed from TREE. cleanUpRegionTree
 * prunes branches without regions, makes duplicate regions one object and fills a sorted list of
 * the distinct regions. getRegionsFromUserLocation returns the regions whose bounding box holds a
 * position; it searches the cached tree file when one exists and otherwise falls back to the
 * preselected ids.
 */
package de.mirorix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.objects.Region;
import de.mirorix.start.AppTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The region tree as the region chooser uses it: cleanUpRegionTree (one object per region, the
 * regions once in a sorted list) and the regions of a position (getRegionsFromUserLocation).
 */
@RunWith(AppTestRunner.class)
public class OAApiV1RegionTreeTest {

	/** Countries, provinces and regions as the API gives them (bbox: west,south,east,north). */
	private static final String TREE = "["
			+ "{id:'1022094',name:'Österreich',level:1,bbox:'9.53,46.37,17.16,49.02',region:["
			+ "  {id:'1022200',name:'Tirol',level:2,bbox:'10.10,46.65,12.97,47.75',region:["
			+ "    {id:'1022202',name:'Stubaital',level:3,bbox:'11.05,46.95,11.45,47.21'},"
			+ "    {id:'1022201',name:'Innsbruck und Umgebung',level:3,bbox:'11.15,47.15,11.65,47.38'},"
			+ "    {id:'1022203',name:'Karwendel',level:3,bbox:'11.10,47.26,11.90,47.55'}]},"
			+ "  {id:'1022300',name:'Salzburg',level:2}]},"
			+ "{id:'1022089',name:'Deutschland',level:1,bbox:'5.87,47.27,15.04,55.06',region:["
			+ "  {id:'1022100',name:'Bayern',level:2,bbox:'8.98,47.27,13.84,50.56',region:["
			+ "    {id:'1022203',name:'Karwendel',level:3,bbox:'11.10,47.26,11.90,47.55'},"
			+ "    {id:'1022101',name:'Zugspitzland',level:3,bbox:'10.90,47.38,11.30,47.60'}]}]},"
			+ "{id:'1037953',name:'Schweiz',level:1}]";

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void cleanUpKeepsOneObjectPerRegionAndListsEachOnce() {
		List<Region> tree = tree();
		// a region that was found empty before is checked afresh
		tree.get(0).getRegion().get(0).getRegion().get(0).setHasContent(false);
		List<Region> single = new ArrayList<>();
		// The tree is changed in place, and single, empty at first, is filled by the call.
		OAApiV1.instance(context).cleanUpRegionTree(tree, single);

		// countries and provinces without regions below them are left out
		assertEquals(2, tree.size());
		assertEquals(1, tree.get(0).getRegion().size());
		// the Karwendel of both countries is one region
		Region karwendelAustria = tree.get(0).getRegion().get(0).getRegion().get(2);
		Region karwendelGermany = tree.get(1).getRegion().get(0).getRegion().get(0);
		assertSame(karwendelAustria, karwendelGermany);
		// the regions once, by name
		List<String> names = new ArrayList<>();
		for (Region r : single) {
			names.add(r.getName());
		}
		// Five region entries give four names, sorted, with the shared Karwendel listed once.
		assertEquals(Arrays.asList("Innsbruck und Umgebung", "Karwendel", "Stubaital", "Zugspitzland"), names);
		assertTrue(tree.get(0).getRegion().get(0).getRegion().get(0).hasContent());
	}

	@Test
	public void aPositionLiesInTheRegionsWhoseBoxHoldsIt() throws IOException {
		OAApiV1 api = OAApiV1.instance(context);
		String[] preselected = { "1022094" };
		// without a tree only the preselected regions count
		assertArrayEquals(preselected, api.getRegionsFromUserLocation(position(47.20, 11.30), preselected));
		// With no tree file and no preselection, the answer is null.
		assertNull(api.getRegionsFromUserLocation(position(47.20, 11.30), null));

		// Writing the tree as JSON to the private file regiontree-de-2 gives the lookup a tree to
		// search.
		try (FileOutputStream out = context.openFileOutput("regiontree-de-2", Context.MODE_PRIVATE)) {
			out.write(new Gson().toJson(tree()).getBytes(StandardCharsets.UTF_8));
		}
		// where Innsbruck's region and the Stubaital overlap
		assertEquals(new HashSet<>(Arrays.asList("1022201", "1022202")),
				new HashSet<>(Arrays.asList(api.getRegionsFromUserLocation(position(47.20, 11.30), null))));
		// the preselected regions come first
		String[] regions = api.getRegionsFromUserLocation(position(47.45, 11.50), preselected);
		assertArrayEquals(new String[] { "1022094", "1022203" }, regions);
		// far from every region
		assertEquals(0, api.getRegionsFromUserLocation(position(48.21, 16.37), null).length);
	}

	/**
	 * Single quotes are turned into double quotes before parsing. Each call builds a fresh tree,
	 * so changes made in one test do not carry over.
	 */
	private static List<Region> tree() {
		return new Gson().fromJson(TREE.replace('\'', '"'), new TypeToken<List<Region>>() {
		}.getType());
	}

	private static Location position(double lat, double lon) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}
}
