package ibc.mobile.aispilot.routing;

/**
 * Where and when two vessels on one path meet (type 0, head-on) or the faster overtakes the slower (type 1).
 */
public class MeetingPoint {
    public static final int MEETING = 0;
    public static final int OVERTAKING = 1;

    private int type;
    private double speed1;
    private double speed2;
    /** Metres run by the first vessel until the meeting. */
    public double distance;
    /** Hours until the meeting. */
    public double time;
    public double latitude;
    public double longitude;
    public DistancePoint basePoint;
    public DistancePoint endPoint;

    /**
     * @param type MEETING or OVERTAKING
     * @param speed1 knots of the vessel the distance is measured from (own vessel when meeting, the faster one when overtaking)
     * @param speed2 knots of the other vessel
     */
    public void setParameters(int type, double speed1, double speed2) {
        this.type = type;
        this.speed1 = speed1;
        this.speed2 = speed2;
    }

    /** From the path length (metres) between the two vessels: time (hours) and the first vessel's distance (metres). */
    public void calcTimeAndDistance(double path) {
        double closing = type == MEETING ? speed1 + speed2 : speed1 - speed2;
        time = path / (closing * 1852);
        distance = speed1 * 1852 * time;
    }

    public int getType() {
        return type;
    }

    public double getDistance() {
        return distance;
    }

    public void setCoords(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
