package ibc.mobile.aispilot.utils;

/**
 * Closest point of approach for two tracks at constant velocity; times follow the velocity units.
 */
@SuppressWarnings("ALL")
public abstract class CPACalc {

    // Constant
    public static final double SMALL_NUM = 1e-08;
    /**
     * Computes an Inner Dot Product
     *
     * @param u First Vector
     * @param v Second Vector
     * @return Inner Dot Product
     */
    public static float dot(Vector u, Vector v) {
        return u.x * v.x + u.y * v.y;
    }

    /**
     * Computes the Norm or length of a Vector |Vector|
     *
     * @param v Vector
     * @return Norm of the Vector
     */
    public static float norm(Vector v) {
        return (float) Math.sqrt(dot(v, v));
    }

    /**
     * Computes the distance between two point
     *
     * @param p point-one
     * @param o point-two
     * @return Distance between them
     */
    public static float distance(Point p, Point o) {
        return norm(p.subtract(o));
    }

    /**
     * Computes the time to the Closest Point of Approach (CPA)
     *
     * @param t1 first Track
     * @param t2 second Track
     * @return CPA time
     */
    public static float cpa_time(Track t1, Track t2) {
        Vector dv = (t1.v.subtract(t2.v));
        float dv2 = dot(dv, dv);
        // A squared relative speed below 1e-8 counts as equal velocities.
        if (dv2 < SMALL_NUM)
            // same velocity: the distance never changes
            return 0f;
        // t = -(dp·dv)/|dv|²; a negative result means the closest point is already past.
        float t = -dot(t1.p.subtract(t2.p), dv);
        t /= dv2;
        return t;
    }

    /**
     * Computes minimum Distance: the Distance between the two Tracks at their Closest Point of Approach (CPA)
     *
     * @param t1 first Track
     * @param t2 second Track
     * @return minimum distance
     */
    public static float cpa_distance(Track t1, Track t2) {
        // The time is used even when negative, so the distance may be one in the past.
        float t = cpa_time(t1, t2);
        Point pc = t1.p.add(t1.v.multiply(t));
        Point qc = t2.p.add(t2.v.multiply(t));
        return distance(pc, qc);
    }
}
