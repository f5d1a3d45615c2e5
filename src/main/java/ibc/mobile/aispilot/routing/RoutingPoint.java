package ibc.mobile.aispilot.routing;

import org.mapsforge.core.model.LatLong;

import java.util.Date;

/**
 * A point of the active route (or the single point of a point navigation) with its guidance data.
 * <p>
 * Passing rule read by LocationService.handleRoutingUpdate: for the route point nearest to the vessel, a
 * condition with value &gt; 0 is "met" while the bearing from its point to the vessel, taken from its
 * coumin, lies within (0, 180), i.e. while the vessel is in the half-plane on the coumin + 90 side of the
 * line through the point along coumin. A met condition keeps the point as target; when none is met the
 * target moves to the next point. So each half-plane must hold the "not yet passed" side:
 * <ul>
 * <li>condition (points with a leaving course): the passing line is the bisector of the turn, the line
 * through the point across the mean of the arriving and leaving courses (the leaving course alone at the
 * first point). Arriving and leaving legs always lie on opposite sides of it, whatever the turn angle, so
 * the vessel passes when it crosses onto the leaving leg's side: not passed = behind the mean course t,
 * c1_coumin = t + 90. The last point (no leaving course) has condition 0: it stays the target.</li>
 * <li>condition2 (points with an arriving course): buffPoint is the point itself and the line is across
 * the leaving course, so a vessel that has crossed the bisector but has not yet got ahead of the point
 * along the next leg (one that overshot the turn on its outer side) is still sent to the point;
 * c2_coumin = course + 90. A vessel on the leaving leg is ahead along both lines, so the target advances.
 * LocationService also uses condition2 &gt; 0 to take prevcourse as the entering course of the
 * cross-track error, so every point reached by a leg gets it.</li>
 * </ul>
 * Courses are degrees 0-360, -1 meaning none.
 */
public class RoutingPoint {
    public int index;
    public String name;
    public LatLong point;
    /** Leaving course towards the next point, -1 for the last. */
    public double course;
    /** Arriving course from the previous point, -1 for the first. */
    public double prevcourse;
    /** Metres to the next point. */
    public double distanceNext;
    public int pointId;
    public int condition;
    public int condition2;
    public double c1_coumin;
    public double c2_coumin;
    public LatLong buffPoint;
    /** Metres along the route from the vessel, hours and arrival time, set by LocationService. */
    public double farDistance;
    public double ete;
    public Date eta = new Date();
    private boolean favourite;
    private boolean highlighted;

    public RoutingPoint(int index, String name, LatLong point, double course, double prevcourse, double distanceNext,
                        boolean favourite, boolean highlighted, int pointId) {
        this.index = index;
        this.name = name;
        this.point = point;
        this.course = course;
        this.prevcourse = prevcourse;
        this.distanceNext = distanceNext;
        this.favourite = favourite;
        this.highlighted = highlighted;
        this.pointId = pointId;
        if (course != -1) {
            double turn = prevcourse != -1 ? ((course - prevcourse) % 360 + 540) % 360 - 180 : 0;
            double mean = prevcourse != -1 ? prevcourse + turn / 2 : course;
            condition = 1;
            c1_coumin = (mean + 90 + 360) % 360;
        }
        if (prevcourse != -1) {
            condition2 = 1;
            buffPoint = point;
            c2_coumin = (course + 90) % 360;
        }
    }

    public RoutingPoint(int index, String name, LatLong point, double course, double prevcourse, double distanceNext) {
        this(index, name, point, course, prevcourse, distanceNext, false, false, 0);
    }

    /** Positive for angles in (0, 180) degrees, negative in (180, 360). */
    public static double semiCourse(double angle) {
        return Math.sin(Math.toRadians(angle));
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
