/*
 * Checks the map types through their public calls: Coordinates interpolation, distance, bearing
 * and rounding; how an edge and a vertex name the other end or edge and throw on an id they do not
 * hold; which edges of a chain are cleared; and how an edge's weight and its weight inputs change.
 * Each test builds its own objects, so the tests run in any order.
 */
package main.java.encephalon.dto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MapTest {

	@Test
	public void coordinatesInterpolateMeasureAndRound() {
		Coordinates origin = new Coordinates(0, 0);
		Coordinates point = new Coordinates(3, 4);
		// Halfway between (0, 0) and (3, 4) is (1.5, 2); a fraction of 3 still gives (3, 4), so
		// the result stays at the far end instead of going on to (9, 12).
		assertArrayEquals(new double[] { 1.5, 2 }, Coordinates.GetPositionBetween(origin, point, 0.5).getCoordinatesArray(), 1e-9);
		assertArrayEquals(new double[] { 3, 4 }, Coordinates.GetPositionBetween(origin, point, 3).getCoordinatesArray(), 1e-9);
		assertEquals(5, Coordinates.GetDistance(origin, point), 1e-9);
		assertArrayEquals(new double[] { 4.5, -8 }, point.getBearing(origin, 2), 1e-9);
		// Rounding to two places takes 1.2351 up to 1.24 and -7.891 to -7.89.
		assertArrayEquals(new double[] { 1.24, -7.89 }, new Coordinates(1.2351, -7.891).getRoundedCoordinatesArray(2), 1e-9);
	}

	@Test
	public void edgesAndVerticesNameTheirOtherEndAndRefuseAStranger() throws Exception {
		MapVertex vertex = new MapVertex(0, 0, 1);
		MapEdge edge = new MapEdge(10, vertex, new MapVertex(3, 4, 2), MapEdge.RoadTypes.primary);
		// Vertex ids 1 and 2 are the edge's ends, so each names the other; id 3 is neither and
		// throws.
		assertEquals(2, edge.getOtherVertex(1));
		assertEquals(1, edge.getOtherVertex(2));
		assertThrows(Exception.class, () -> edge.getOtherVertex(3));
		// The distance comes from the end positions (0, 0) and (3, 4), giving 5.
		assertEquals(5, edge.getDistance(), 1e-6);

		List<MapVertex> chain = List.of(new MapVertex(0, 0, 1), new MapVertex(1, 0, 5), new MapVertex(2, 0, 2));
		// Built from a three-vertex chain, the edge has the first and last vertices, ids 1 and 2,
		// as its ends.
		MapEdge joined = new MapEdge(11, chain, null, MapEdge.RoadTypes.primary);
		assertEquals(2, joined.getOtherVertex(1));
		assertEquals(1, joined.getOtherVertex(2));

		// With only edge 10 held there is no other edge, so it throws; once 11 is added, 10 names
		// 11, while 12, which the vertex lacks, throws.
		vertex.addEdge(10L);
		assertThrows(Exception.class, () -> vertex.getOtherEdge(10));
		vertex.addEdge(11L);
		assertEquals(11, vertex.getOtherEdge(10));
		assertThrows(Exception.class, () -> vertex.getOtherEdge(12));
	}

	@Test
	public void onlyTheInnerEdgesOfAChainAreCleared() throws Exception {
		List<MapEdge> chain = new ArrayList<MapEdge>();
		for (long id = 0; id < 4; id++) {
			chain.add(new MapEdge(id, new MapVertex(id, 0, id), new MapVertex(id + 1, 0, id + 1), MapEdge.RoadTypes.road));
		}
		// Of four edges in a row, ids 0 to 3, the inner ones 1 and 2 are returned; a chain of two
		// has no inner edge and gives null.
		assertArrayEquals(new long[] { 1, 2 }, MapEdge.getEdgesToClear(chain));
		assertNull(MapEdge.getEdgesToClear(chain.subList(0, 2)));
	}

	@Test
	public void weightStaysAboveZeroAndInputsKeepTheLastTen() throws Exception {
		MapEdge edge = new MapEdge(1, new MapVertex(0, 0, 1), new MapVertex(1, 1, 2), MapEdge.RoadTypes.road);
		edge.setWeight(5, 7);
		// addWeight(3) after setWeight(5, 7) returns 8; the reduction by 9 then leaves 8
		// unchanged, and the later reductions end at 0, not below.
		assertEquals(8, edge.addWeight(3));
		edge.reduceWeight(9);
		assertEquals(8, edge.getWeight());
		edge.reduceWeight(7);
		edge.reduceWeight();
		edge.reduceWeight();
		assertEquals(0, edge.getWeight());

		// Twelve inputs stamped 0 to 11 keep only the last ten, so the oldest kept is stamp 2.
		for (int i = 0; i < 12; i++) {
			edge.addWeightInput(i, i);
		}
		assertEquals(10, edge.getWeightInputs().size());
		assertEquals(2, edge.getWeightInputs().get(0).timeStamp);
	}
}
