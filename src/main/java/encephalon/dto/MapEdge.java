/*
 * Graph edge placed at the midpoint of its end vertices, holding its id, road type, the ordered
 * vertex ids and the straight-line length between the two ends. Callers adjust its mutable score,
 * weight and confidence, and setWeight also remembers the largest weight seen and the edge id that
 * set it. A bounded history of the latest timed weight inputs is kept alongside, and
 * getEdgesToClear picks the interior edges out of an ordered edge list.
 */
package main.java.encephalon.dto;

import java.util.ArrayList;
import java.util.List;

public class MapEdge extends Coordinates {
    private final long id;
    private final double distance;

    /**
     * Ordered vertex ids; getOtherVertex treats only the first and last as the edge's ends.
     */
    private final Long[] vertices;
    private final RoadTypes mode;
    /**
     * Excluded from Java serialization; holds at most the 10 newest inputs.
     */
    private final transient List<InputEntry> inputList;

    public enum RoadTypes {
        unknown, secondary, primary, tertiary, residential, service, motorway, miniature, preserved, secondary_link, living_street, tertiary_link, motorway_link, primary_link, trunk_link, footway, cycleway, path, steps, unclassified, pedestrian, track, trunk, construction, closed_path, bridleway, crossing, platform, raceway, abandoned, road, mini_roundabout, rest_area, bus_stop, proposed, traffic_island, kerb, traffic_signals, elevator, escalator, services, narrow_gauge, rail, subway, subway_entrance, station, disused, turntable, dismantled, light_rail, razed, level_crossing
    };

    private float Confidence = 0;
    private int score = 0;
    private int weight = 0;

    /**
     * Highest weight passed to setWeight; it starts at 0, so zero or negative amounts are never
     * recorded as the maximum.
     */
    private int maxWeight = 0;
    private float confidence = 0f;
    private long maxWeightEdgeId = 0;

    public MapEdge(long id, MapVertex vertex1, MapVertex vertex2, RoadTypes mode) throws Exception {
        // Position is the midpoint of the two vertices, e.g. longitudes 10 and 20 give 15.
        super((vertex1.getLongitude() + vertex2.getLongitude()) / 2, (vertex1.getLatitude() + vertex2.getLatitude()) / 2);
        this.id = id;
        this.mode = mode;
        this.inputList = new ArrayList<InputEntry>();
        this.distance = vertex1.getDistance(vertex2);
        this.vertices = new Long[] { vertex1.getId(), vertex2.getId() };
    }

    public MapEdge(long id, List<MapVertex> vertexList, List<MapEdge> edgeList, RoadTypes mode) throws Exception {
        // Only the first and last vertices set the midpoint and the distance, so a bending chain
        // gets its endpoint-to-endpoint distance rather than the length along the path.
        super((vertexList.get(0).getLongitude() + vertexList.get(vertexList.size() - 1).getLongitude()) / 2,
                (vertexList.get(0).getLatitude() + vertexList.get(vertexList.size() - 1).getLatitude()) / 2);

        MapVertex vertex1 = vertexList.get(0);
        MapVertex vertex2 = vertexList.get(vertexList.size() - 1);

        this.id = id;
        this.mode = mode;
        this.inputList = new ArrayList<InputEntry>();
        this.distance = vertex1.getDistance(vertex2);
        Long[] vertexIds = new Long[vertexList.size()];
        for (int i = 0; i < vertexIds.length; i++) {
            vertexIds[i] = vertexList.get(i).getId();
        }
        this.vertices = vertexIds;
    }

    /**
     * Return an array with all the edge ids that can be reduced
     *
     * @param edgeList
     * @return long[] Edge ids that can be reduced
     */
    public static long[] getEdgesToClear(List<MapEdge> edgeList) {
        // Keeps every edge except the first and last: 5 edges give the ids at indexes 1 to 3; 2 or
        // fewer edges return null, not an empty array.
        if (edgeList.size() > 2) {
            long[] l = new long[edgeList.size() - 2];
            for (int i = 1; i < edgeList.size() - 1; i++) {
                l[i - 1] = edgeList.get(i).getId();
            }
            return l;
        }
        return null;
    }

    public Long[] getVertices() throws Exception {
        return this.vertices;
    }

    public double getDistance() {
        return this.distance;
    }

    public RoadTypes getMode() {
        return mode;
    }

    public long getId() {
        return id;
    }

    /**
     * Post-increment: returns the score from before adding one, while addScore(int) returns the
     * new score.
     */
    public int addScore() {
        return score++;
    }

    public int addScore(int amount) {
        return score += amount;
    }

    public void setWeight(int amount, long edgeId) {
        this.weight = amount;
        // Only a strictly greater amount replaces the maximum, so on a tie the first edge id to
        // reach it is kept.
        if (amount > this.maxWeight) {
            this.maxWeight = amount;
            this.maxWeightEdgeId = edgeId;
        }
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public int addWeight(int amount) {
        return weight += amount;
    }

    public void reduceWeight() {
        if (weight > 0) {
            this.weight--;
        }
    }

    public void reduceWeight(int val) {
        // Subtracts only if the result stays at or above zero; weight 3 minus 5 leaves 3 unchanged
        // rather than clamping to 0.
        if (this.weight - val >= 0) {
            this.weight -= val;
        }
    }

    public long getOtherVertex(long vertex) throws Exception {
        // Long elements unbox here, so ids compare by value; an id found only in the middle of the
        // list throws.
        if (vertex == this.vertices[0]) {
            return this.vertices[this.vertices.length - 1];
        } else if (vertex == this.vertices[this.vertices.length - 1]) {
            return this.vertices[0];
        } else {
            throw new Exception("You specified a vertex that doesn't belong to this edge!");
        }

    }

    public int decrementScore() {
        return score--;
    }

    public int getScore() {
        return score;
    }

    public int getWeight() {
        return weight;
    }

    public float getConfidence() {
        return confidence;
    }

    public void addWeightInput(long inTime, int inWeight) {
        InputEntry in = new InputEntry(inTime, inWeight);
        this.inputList.add(in);

        // Drops the oldest entries from the front so only the 10 newest remain.
        while (this.inputList.size() > 10) {
            inputList.remove(0);
        }
    }

    /**
     * Returns the live list, so callers see later additions and trimming.
     */
    public List<InputEntry> getWeightInputs() {
        return this.inputList;
    }

}
