// Stand-in for simpleKML's Coordinate: a position in degrees.
package com.ekito.simpleKML.model;

/**
 * Holds no altitude, unlike simpleKML's Coordinate.
 */
public class Coordinate {
    private final Double longitude;
    private final Double latitude;

    public Coordinate(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
