// Stand-in for the Java Map Projection Library's Point2D (Android port without java.awt): a point
// in degrees (x longitude, y latitude) or in projected metres.
package com.jhlabs.map;

public class Point2D {

    public static class Double {
        public double x;
        public double y;

        public Double(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
