/*
 * Tests the clustering parts: LatLngE6 stores positions as whole micro-degrees, LatLngBoundsE6 is
 * a box that can cross the date line, and QuadTreeNode.createClusters groups IClusterable objects
 * into cells whose size follows the marker span. createClusters puts the priority point's cluster
 * first and hands every cluster to a listener as it is made. With a non-null stopper it makes no
 * clusters. Three huts at fixed positions serve as the data.
 */
package de.mirorix.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules of the map's clusters: positions in micro-degrees, boxes, and the quad tree's grouping by the marker span of a zoom. */
@RunWith(AppTestRunner.class)
public class ClusteringTest {

	private static final IClusterable ARZLER_ALM = at(47.2889, 11.4133);
	private static final IClusterable RUMER_ALM = at(47.2953, 11.4567);
	private static final IClusterable PFEISHUETTE = at(47.3339, 11.4631);

	/**
	 * A minimal IClusterable that holds the position and builds a new LatLngE6 from it on every
	 * call.
	 */
	private static IClusterable at(double latitude, double longitude) {
		LatLng position = new LatLng(latitude, longitude);
		return new IClusterable() {
			@Override
			public LatLng asLatLng() {
				return position;
			}

			@Override
			public LatLngE6 asLatLngE6() {
				return new LatLngE6(position);
			}
		};
	}

	@Test
	public void positionsInMicroDegreesAndBoxesAlsoAcrossTheDateLine() {
		// Conversion cuts off digits rather than rounding: 47.1234567 gives 47123456 and
		// -11.9999999 gives -11999999, both toward zero.
		LatLngE6 position = new LatLngE6(new LatLng(47.1234567, -11.9999999));
		assertEquals(47123456, position.latitude);
		assertEquals(-11999999, position.longitude);
		// Converting back cannot restore the cut-off seventh decimal.
		assertEquals(47.123456, position.toLatLng().latitude, 1e-9);

		LatLngBoundsE6 box = new LatLngBoundsE6(new LatLngE6(46000000, 11000000), new LatLngE6(48000000, 12000000));
		assertEquals(2000000, box.getLatSpan());
		assertEquals(1000000, box.getLngSpan());
		// Edges count as inside: the north-east corner is contained, while a point one
		// micro-degree east of it or south of the box is not.
		assertTrue(box.contains(new LatLngE6(48000000, 12000000)));
		assertFalse(box.contains(new LatLngE6(47000000, 12000001)));
		assertFalse(box.contains(new LatLngE6(45999999, 11500000)));

		// The west longitude of 170° is greater than the east one of -170°, so the box crosses the
		// date line. Its span is 10° on each side, 20000000 in all. It holds 179° and -179° but
		// not 0°.
		LatLngBoundsE6 dateLine = new LatLngBoundsE6(new LatLngE6(-10000000, 170000000), new LatLngE6(10000000, -170000000));
		assertEquals(20000000, dateLine.getLngSpan());
		assertTrue(dateLine.contains(new LatLngE6(0, 179000000)));
		assertTrue(dateLine.contains(new LatLngE6(0, -179000000)));
		assertFalse(dateLine.contains(new LatLngE6(0, 0)));
	}

	/** The clusters of the three huts for the longitude span one marker covers (in micro-degrees). */
	private static List<QuadTreeNode> clusters(int markerSpan, IClusterable priority, List<QuadTreeNode> heard, Object stopper) {
		List<IClusterable> huts = new ArrayList<>(List.of(ARZLER_ALM, RUMER_ALM, PFEISHUETTE));
		// The tree starts from the whole world. The listener gets each cluster as it is made. The
		// stopper is passed through untouched.
		return new QuadTreeNode(QuadTreeNode.WHOLE_WORLD).createClusters(huts, markerSpan, priority.asLatLngE6(),
				cluster -> heard.add(cluster), stopper);
	}

	@Test
	public void quadTreeGroupsTheObjectsOfACellAsWideAsTheMarkerSpan() {
		// zoomed out a marker spans a third of a degree: one cluster, at the mean position
		List<QuadTreeNode> heard = new ArrayList<>();
		// At 330000 micro-degrees (0.33°), all three huts, only 0.05° of longitude apart, fall
		// into one cell. The centre is the plain mean of their positions.
		List<QuadTreeNode> clusters = clusters(330000, ARZLER_ALM, heard, null);
		assertEquals(1, clusters.size());
		assertEquals(List.of(ARZLER_ALM, RUMER_ALM, PFEISHUETTE), clusters.get(0).getClusterables());
		assertEquals((47.2889 + 47.2953 + 47.3339) / 3, clusters.get(0).getClusterCenter().latitude, 1e-9);
		// The listener heard exactly the returned clusters, in the same order.
		assertEquals(clusters, heard);

		// closer in the two eastern huts share a cell; the cell of the priority point comes first
		heard.clear();
		// At 0.1°, Rumer Alm and Pfeishütte share a cell. Its centre longitude is (11.4567 +
		// 11.4631) / 2 = 11.4599, and it comes first because it holds the priority point.
		clusters = clusters(100000, PFEISHUETTE, heard, null);
		assertEquals(2, clusters.size());
		assertEquals(List.of(RUMER_ALM, PFEISHUETTE), clusters.get(0).getClusterables());
		assertEquals(List.of(ARZLER_ALM), clusters.get(1).getClusterables());
		assertEquals(11.4599, clusters.get(0).getClusterCenter().longitude, 1e-9);
		assertEquals(clusters, heard);

		// close in every hut is alone
		assertEquals(3, clusters(10000, ARZLER_ALM, new ArrayList<>(), null).size());
		// a stopped run makes none
		assertTrue(clusters(10000, ARZLER_ALM, new ArrayList<>(), new Object()).isEmpty());
	}
}
