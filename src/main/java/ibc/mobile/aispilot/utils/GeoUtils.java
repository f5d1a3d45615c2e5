package ibc.mobile.aispilot.utils;

/**
 * Route geometry helpers.
 */
public final class GeoUtils {

    /**
     * Cross-track error in metres from the goal distance, the course of the leg being followed and the
     * bearing from the vessel to the goal. Positive when the vessel is left of the track (steer right),
     * negative when it is right of it (steer left), as the XTK bar and boxes show it.
     */
    public static double xtk(double goalDistance, double enteringCourse, double goalBearing) {
        return goalDistance * Math.sin(Math.toRadians(goalBearing - enteringCourse));
    }
}
