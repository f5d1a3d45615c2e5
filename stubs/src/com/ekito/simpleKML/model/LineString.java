// Stand-in for simpleKML's LineString: a geometry of a line of coordinates.
package com.ekito.simpleKML.model;

public class LineString extends Geometry {
    private final Coordinates coordinates;

    public LineString(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }
}
