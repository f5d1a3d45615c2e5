/*
 * Float plane point: subtract gives the Vector from p to this point, add gives a moved copy;
 * neither call changes this point.
 */
package ibc.mobile.aispilot.utils;

/**
 * A plane point for CPACalc.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector subtract(Point p) {
        return new Vector(x - p.x, y - p.y);
    }

    public Point add(Vector v) {
        return new Point(x + v.x, y + v.y);
    }
}
