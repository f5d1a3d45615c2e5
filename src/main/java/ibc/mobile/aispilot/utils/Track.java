package ibc.mobile.aispilot.utils;

/**
 * A position and its constant velocity, for CPACalc.
 */
public class Track {
    public Point p;
    public Vector v;

    public Track(Point p, Vector v) {
        this.p = p;
        this.v = v;
    }
}
