/*
 * Float plane vector whose operations leave it unchanged and return a new Vector: subtract gives
 * this minus v, multiply scales both parts by f.
 */
package ibc.mobile.aispilot.utils;

/**
 * A plane vector for CPACalc.
 */
public class Vector {
    public float x;
    public float y;

    public Vector(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector subtract(Vector v) {
        return new Vector(x - v.x, y - v.y);
    }

    public Vector multiply(float f) {
        return new Vector(x * f, y * f);
    }
}
