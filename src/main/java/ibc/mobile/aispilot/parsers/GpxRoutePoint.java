package ibc.mobile.aispilot.parsers;

/**
 * One GPX point (rtept, trkpt or wpt): name and position in signed decimal degrees.
 */
public class GpxRoutePoint {
    String name = "";
    private final double latitude;
    private final double longitude;

    public GpxRoutePoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
