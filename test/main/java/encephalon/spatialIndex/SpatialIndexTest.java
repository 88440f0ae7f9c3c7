/*
 * Checks the spatial index on a 0 to 10 square: a node splitting once it passes MAX_ELEMENTS
 * entries, counted under the SubDivide profile of the server built at the test's start;
 * nearest-entry lookups; region and bounds queries; entries sharing one position; and the quadrant
 * of a point on the midpoint.
 */
package main.java.encephalon.spatialIndex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.HashSet;

import main.java.encephalon.dto.Coordinates;
import main.java.encephalon.server.EncephalonServer;

import org.junit.Test;

public class SpatialIndexTest {

	@Test
	public void aNodeSplitsPast25EntriesIntoTheRunningServersProfile() throws Exception {
		EncephalonServer server = new EncephalonServer();
		SpatialIndex<Coordinates> index = new SpatialIndex<Coordinates>(0, 10, 0, 10, null);
		// A 5 by 5 grid at 0.5, 2.5 up to 8.5 fills one node without a split; the next entry, at
		// (9.9, 9.9), makes exactly one split, depth 2, after which the root holds no index of its
		// own.
		for (int i = 0; i < SpatialIndex.MAX_ELEMENTS; i++) {
			index.add(i, new Coordinates(i % 5 * 2 + 0.5, i / 5 * 2 + 0.5));
		}
		assertNull(server.getProfiles().get("SubDivide"));
		index.add(25, new Coordinates(9.9, 9.9));
		assertEquals(1, server.getProfiles().get("SubDivide").getCount());
		assertEquals(2, index.getDepth());
		assertNull(index.getIndex());

		// only the leaf holding the point is searched: entry 12 at (4.5, 4.5) is nearer, but in NN
		assertEquals(18, index.getNearestNode(new Coordinates(5.4, 5.4)));
		// From (4.9, 4.9), in the same quadrant as entry 12 at (4.5, 4.5), entry 12 is found.
		assertEquals(12, index.getNearestNode(new Coordinates(4.9, 4.9)));
		// A radius of 0 returns just the leaf holding (9, 9), while a radius of 1 reaches all 26
		// entries.
		assertEquals(index.dive(new Coordinates(9, 9)).getIndex().size(),
				index.getNearestNodeRegion(new Coordinates(9, 9), 0).size());
		assertEquals(26, index.getNearestNodeRegion(new Coordinates(9, 9), 1).size());

		// The whole square covers all 26 entries, and the box from (6, 6) to (9, 9) yields exactly
		// the keys of the leaf that dive reaches for (9, 9).
		assertEquals(26, index.getVerticesWithinBounds(new Coordinates(0, 0), new Coordinates(10, 10)).size());
		assertEquals(index.dive(new Coordinates(9, 9)).getIndex().keySet(),
				new HashSet<Long>(index.getVerticesWithinBounds(new Coordinates(6, 6), new Coordinates(9, 9))));
	}

	@Test
	public void entriesSharingOnePositionStayInOneNodeUntilAnotherPositionArrives() throws Exception {
		new EncephalonServer();
		SpatialIndex<Coordinates> index = new SpatialIndex<Coordinates>(0, 10, 0, 10, null);
		// MAX_ELEMENTS plus one entries at one spot leave depth 1; a single entry elsewhere lets
		// the split happen, and that entry is then found near (8, 8).
		for (int i = 0; i <= SpatialIndex.MAX_ELEMENTS; i++) {
			index.add(i, new Coordinates(1, 1));
		}
		assertEquals(1, index.getDepth());
		index.add(99, new Coordinates(9, 9));
		assertEquals(2, index.getDepth());
		assertEquals(99, index.getNearestNode(new Coordinates(8, 8)));
	}

	@Test
	public void aMidpointFallsOnTheNegativeSideAndNaNThrows() throws Exception {
		SpatialIndex<Coordinates> index = new SpatialIndex<Coordinates>(0, 10, 0, 10, null);
		// On the midpoint (5, 5) both axes count as negative; only a coordinate above 5 moves to
		// the positive side, and NaN throws.
		assertEquals(SpatialIndex.QUADRANT_NN, index.getQuadrant(new Coordinates(5, 5)));
		assertEquals(SpatialIndex.QUADRANT_PN, index.getQuadrant(new Coordinates(5.1, 5)));
		assertEquals(SpatialIndex.QUADRANT_NP, index.getQuadrant(new Coordinates(5, 5.1)));
		assertEquals(SpatialIndex.QUADRANT_PP, index.getQuadrant(new Coordinates(5.1, 5.1)));
		assertThrows(Exception.class, () -> index.getQuadrant(new Coordinates(Double.NaN, 1)));
	}
}
