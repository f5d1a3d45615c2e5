// Stand-in for simpleKML's Point: a geometry of one coordinate.
package com.ekito.simpleKML.model;

public class Point extends Geometry {
    private final Coordinate coordinates;

    public Point(Coordinate coordinates) {
        this.coordinates = coordinates;
    }

    public Coordinate getCoordinates() {
        return coordinates;
    }
}
