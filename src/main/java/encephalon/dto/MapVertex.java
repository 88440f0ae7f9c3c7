/*
 * Graph vertex: a positioned point with an id plus the ids of its connected edges, kept in the
 * order they were added.
 */
package main.java.encephalon.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Specific extension of {@link MapVertexLite} that also keeps the ids of the
 * edges connected to this vertex.
 */
public class MapVertex extends MapVertexLite {

    public static final int WIDTH = 1200;
    public static final int HEIGHT = 600;
    /**
     * Starts with capacity 2; setEdges replaces the list reference.
     */
    private List<Long> edges;

    public MapVertex(float lon, float lat, long id) {
        super(lon, lat, id);
        this.edges = new ArrayList<Long>(2);
    }

    public void addEdge(Long edge) {
        edges.add(edge);
    }

    public List<Long> getEdges() {
        return edges;
    }

    public Long getEdge(int i) {
        return edges.get(i);
    }

    public void setEdges(List<Long> edges) {
        this.edges = edges;
    }

    public long getOtherEdge(long edge) throws Exception {
        // Only a vertex with exactly two edges has an other edge; any other edge count, or an id
        // matching neither, throws.
        if (edges.size() == 2) {
            if (edge == edges.get(0)) {
                return edges.get(1);
            } else if (edge == edges.get(1)) {
                return edges.get(0);
            }
        }

        throw new Exception("You specified a vertex that doesn't belong to this edge!");
    }
}
