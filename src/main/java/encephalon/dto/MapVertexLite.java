/*
 * Point at a longitude and latitude that also carries a boxed numeric id.
 */
package main.java.encephalon.dto;

public class MapVertexLite extends Coordinates {
    private Long id;

    public MapVertexLite(float lon, float lat, long id) {
        super(lon, lat);
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }
}
