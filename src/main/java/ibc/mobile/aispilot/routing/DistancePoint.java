package ibc.mobile.aispilot.routing;

/**
 * A point of a path with its cumulative distance (metres) from the first point of that path.
 */
public class DistancePoint {
    public String name;
    public double latitude;
    public double longitude;
    public double partialDist;

    public DistancePoint(String name, double latitude, double longitude, double partialDist) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.partialDist = partialDist;
    }

    /** An unnamed point (a vessel position): its name is "". */
    public DistancePoint(double latitude, double longitude, double partialDist) {
        this("", latitude, longitude, partialDist);
    }
}
