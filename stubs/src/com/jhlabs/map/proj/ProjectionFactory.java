// Stand-in for the Java Map Projection Library's ProjectionFactory: looks the named coordinate
// system up in proj4j's EPSG list.
package com.jhlabs.map.proj;

import java.util.HashMap;
import java.util.Map;

import org.locationtech.proj4j.CRSFactory;

public class ProjectionFactory {
    /** Reading the EPSG list is slow, so each system is looked up once. */
    private static final Map<String, Projection> projections = new HashMap<>();

    /** name as "epsg:3857". */
    public static synchronized Projection getNamedPROJ4CoordinateSystem(String name) {
        Projection projection = projections.get(name);
        if (projection == null) {
            projection = new Projection(new CRSFactory().createFromName(name).getProjection());
            projections.put(name, projection);
        }
        return projection;
    }
}
