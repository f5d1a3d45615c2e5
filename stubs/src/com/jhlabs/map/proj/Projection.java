// Stand-in for the Java Map Projection Library's Projection: hands the projection on to proj4j.
package com.jhlabs.map.proj;

import com.jhlabs.map.Point2D;

import org.locationtech.proj4j.ProjCoordinate;

public class Projection {
    private final org.locationtech.proj4j.proj.Projection projection;

    Projection(org.locationtech.proj4j.proj.Projection projection) {
        this.projection = projection;
    }

    /** Projects in (x longitude, y latitude, degrees) into out (metres) and returns out. */
    public Point2D.Double transform(Point2D.Double in, Point2D.Double out) {
        ProjCoordinate p = projection.project(new ProjCoordinate(in.x, in.y), new ProjCoordinate());
        out.x = p.x;
        out.y = p.y;
        return out;
    }
}
