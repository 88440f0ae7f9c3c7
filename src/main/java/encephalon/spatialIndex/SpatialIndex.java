/*
 * Stores numeric keys with their coordinates in a quadtree over a longitude/latitude rectangle.
 * Each node is either a leaf holding its entries in a map, or an inner node with four children
 * that split its rectangle at the midpoints. add routes an entry down to its leaf and splits that
 * leaf when it overflows, moving every entry into the children and dropping the leaf's map.
 * Lookups for the nearest key, a region or the leaf itself descend with getQuadrant from the node
 * they are called on. getNearestNodeRegion also climbs back up through the parent link each child
 * keeps.
 */
package main.java.encephalon.spatialIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import main.java.encephalon.dto.Coordinates;
import main.java.encephalon.profiler.Task;
import main.java.encephalon.server.EncephalonServer;

public class SpatialIndex<T> {
	/**
	 * A leaf splits once it holds more than this many entries; the constructor also uses it as the
	 * map's initial capacity.
	 */
	public static final int MAX_ELEMENTS = 25;
	
	/**
	 * Child slots in quadrants. The first letter is the longitude side of the midpoint and the
	 * second the latitude side, P above the midpoint and N at or below it, as getQuadrant decides.
	 */
	public static final int QUADRANT_PP = 1;
	public static final int QUADRANT_PN = 3;
	public static final int QUADRANT_NP = 0;
	public static final int QUADRANT_NN = 2;
	
	private final EncephalonServer es;
	private final double latMin;
	private final double latMax;
	private final double lonMin;
	private final double lonMax;
	private final double latMid;
	private final double lonMid;
	private final SpatialIndex<Coordinates> parent; 
	/**
	 * Null while this node is a leaf; once set, index is null and all entries live in the four
	 * children.
	 */
	private SpatialIndex<Coordinates>[] quadrants = null;
	
	private HashMap<Long, Coordinates> index;
	/**
	 * Starts at 1 and becomes 2 when this node splits; it does not count the levels below this
	 * node.
	 */
	private int depth;

	public SpatialIndex(double lonMin, double lonMax, double latMin, double latMax, SpatialIndex<Coordinates> parent) {
		es = EncephalonServer.getInstance();
		
		index = new HashMap<Long, Coordinates>(MAX_ELEMENTS);
		this.latMin = latMin;
		this.latMax = latMax;
		this.lonMin = lonMin;
		this.lonMax = lonMax;
		
		// Split lines for the children: with lon -10..10 and lat 0..20 they are 0 and 10.
		this.latMid = (latMax + latMin) / 2;
		this.lonMid = (lonMax + lonMin) / 2;
		
		this.parent = parent;
		depth = 1;
	}
	
	public void add(long key, Coordinates coords) throws Exception {
		if (quadrants == null) {
			index.put(key, coords);
			// Splits on the 26th distinct key, unless all entries share one position, which no split
			// could separate. A repeated key replaces its entry without growing the map.
			if (index.size() > MAX_ELEMENTS && index.values().stream().anyMatch(
					c -> c.getLongitude() != coords.getLongitude() || c.getLatitude() != coords.getLatitude())) {
				// Times the split as a profiler task; the new entry is already in the map, so it
				// is moved with the rest.
				Task t = new Task(es.getProfiler(), null, "SubDivide", null);
				subDivide();
				t.end();
			}
		}
		else {
			// Inner nodes keep no entries, so the key goes to the one child whose rectangle holds
			// the point, and that child may split in turn.
			quadrants[getQuadrant(coords)].add(key, coords);
		}
	}
	
	public long getNearestNode(Coordinates coords) throws Exception {
		// Starts the descent at depth 1.
		return this.getNearestNode(coords, 10, 1);
	}
	
	public long getNearestNode(Coordinates coords, float distance, int depth) throws Exception {
		// Only prints the point once the descent is more than 15 levels deep; the search still
		// goes on.
		if (depth > 15) {
			System.out.println(coords.toString());
		}
		
		// The result is the closest key within the one leaf that contains the point, compared by
		// getDistance; entries in neighbouring leaves are not examined.
		if (quadrants == null) {
			Iterator<Entry<Long, Coordinates>> iter = index.entrySet().iterator();
			double nearestDistance = Double.MAX_VALUE;
			Long nodeId = null;
			while (iter.hasNext()) {
				Entry<Long, Coordinates> entry = iter.next();
				Coordinates position = entry.getValue();
				
				double dst = position.getDistance(coords);
				
				if (dst < nearestDistance) {
					nearestDistance = dst;
					nodeId = entry.getKey();
				}
			}
			
			if (nodeId != null) {
				return nodeId;
			}
			else {
				// An empty leaf, such as a child that got none of its parent's entries at the
				// split, yields -1 after logging a profiler task.
				Task t = new Task(es.getProfiler(), null, "Coordinate Space hit \"Null\"!", null);
				t.end();
				return -1;
			}
		}
		else {
			return quadrants[getQuadrant(coords)].getNearestNode(coords, distance, depth + 1);
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<Long> getNearestNodeRegion(Coordinates coords, int depth) throws Exception {
		if (quadrants == null) {
			// climb the given number of levels up and collect every node below that ancestor
			SpatialIndex<Coordinates> rootQuadrant = (SpatialIndex<Coordinates>) this;
			// With depth 0 the leaf itself is collected; with depth 2 its grandparent's whole
			// subtree is.
			if (rootQuadrant.parent != null) {
				for (int i = 0; i < depth; i++) { 
					rootQuadrant = rootQuadrant.parent;
				}
			}
			
			List<Long> nodeList = new ArrayList<Long>();
			rootQuadrant.getCollectionOfNodes(nodeList);
			
			return nodeList;
		}
		else {
			return quadrants[getQuadrant(coords)].getNearestNodeRegion(coords, depth);
		}
	}
	
	public List<Long> getVerticesWithinBounds(Coordinates sCoords, Coordinates eCoords) throws Exception {
		List<Long> list = new ArrayList<Long>();
		
		// A leaf returns all its keys without testing their positions, so the result holds every
		// key of each overlapping leaf, not only those inside the box.
		if (this.quadrants == null) {
			Iterator<Entry<Long, Coordinates>> iter = index.entrySet().iterator();
			
			while (iter.hasNext()) {
				Entry<Long, Coordinates> entry = iter.next();
				list.add(entry.getKey());
			}
			
			return list;
		}
		else {
			for (SpatialIndex<Coordinates> quadrant : quadrants) {
				Coordinates[] bounds = quadrant.getBounds();
				
				// sCoords is the box's minimum corner and eCoords its maximum; a child is visited
				// when both rectangles overlap on both axes, edges included. For a box lon 0..5,
				// lat 0..5 and a child lon 5..10, lat 5..10, the tests 0<=10, 0<=10, 5>=5 and 5>=5
				// all hold, so that child is searched.
				if ((sCoords.getLatitude() <= bounds[1].getLatitude() && sCoords.getLongitude() <= bounds[1].getLongitude()) &&
					(eCoords.getLatitude() >= bounds[0].getLatitude() && eCoords.getLongitude() >= bounds[0].getLongitude())) {
					list.addAll(quadrant.getVerticesWithinBounds(sCoords, eCoords));
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Appends the keys of every leaf under this node depth-first, in the child order PP, PN, NP,
	 * NN.
	 */
	private void getCollectionOfNodes(List<Long> list) {
		if (quadrants == null) {
			Iterator<Entry<Long, Coordinates>> iter = index.entrySet().iterator();
			
			while (iter.hasNext()) {
				Entry<Long, Coordinates> entry = iter.next();
				list.add(entry.getKey());
			}
			
			return;
		}
		
		quadrants[QUADRANT_PP].getCollectionOfNodes(list);
		quadrants[QUADRANT_PN].getCollectionOfNodes(list);
		quadrants[QUADRANT_NP].getCollectionOfNodes(list);
		quadrants[QUADRANT_NN].getCollectionOfNodes(list);
	}
	
	@SuppressWarnings("unchecked")
	public SpatialIndex<Coordinates> dive(Coordinates coords) throws Exception {
		if (quadrants == null) {
			return (SpatialIndex<Coordinates>) this;
		}
		else {
			return quadrants[getQuadrant(coords)].dive(coords);
		}
	}
	
	/**
	 * Gives the live map of a leaf; after this node splits it returns null.
	 */
	public HashMap<Long, Coordinates> getIndex() {
		return index;
	}
	
	@SuppressWarnings("unchecked")
	private void subDivide() throws Exception {
		// Each child covers one quarter of this rectangle, cut at lonMid and latMid, and gets this
		// node as its parent.
		quadrants = new SpatialIndex[4];
		quadrants[QUADRANT_NP] = new SpatialIndex(lonMin, lonMid, latMid, latMax, this);
		quadrants[QUADRANT_PP] = new SpatialIndex(lonMid, lonMax, latMid, latMax, this);
		quadrants[QUADRANT_NN] = new SpatialIndex(lonMin, lonMid, latMin, latMid, this);
		quadrants[QUADRANT_PN] = new SpatialIndex(lonMid, lonMax, latMin, latMid, this);
		depth++;
		
		Iterator<Entry<Long, Coordinates>> iter = index.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<Long, Coordinates> entry = iter.next();

			Coordinates coords = entry.getValue();
			// Re-adding through add lets a child split at once if enough distinct positions fall
			// into it, for example 26 points in the same quarter.
			quadrants[getQuadrant(coords)].add(entry.getKey(), coords);
		}
		
		index = null;
	}
	
	public int getDepth() {
		return depth;
	}
	
	/**
	 * Index 0 is built from the minimum longitude and latitude, index 1 from the maxima, the order
	 * getVerticesWithinBounds relies on.
	 */
	public Coordinates[] getBounds() {
		return new Coordinates[]{new Coordinates(lonMin, latMin), new Coordinates(lonMax, latMax)};
	}
	
	public SpatialIndex<Coordinates> getParent() {
		return parent;
	}
	
	public int getQuadrant(Coordinates coords) throws Exception {
		double lon = coords.getLongitude();
		double lat = coords.getLatitude();
		
		// Points on a midpoint go to the N side, so a point at exactly (lonMid, latMid) lands in
		// NN.
		if (lon > lonMid & lat > latMid) {
			return QUADRANT_PP;
		}
		else if (lon > lonMid & lat <= latMid) {
			return QUADRANT_PN;
		}
		else if (lon <= lonMid & lat > latMid) {
			return QUADRANT_NP;
		}
		else if (lon <= lonMid & lat <= latMid) {
			return QUADRANT_NN;
		}
		
		// Reached only when a comparison fails both ways, as with a NaN coordinate.
		throw new Exception("Quadrant not found! Lon:" + lon + " Lat:" + lat);
	}
}
