// Stand-in for simpleKML's Placemark: a feature with a name, a description, a time and geometries.
package com.ekito.simpleKML.model;

import java.util.List;

public class Placemark extends Feature {
    private final String name;
    private final String description;
    private final TimePrimitive timePrimitive;
    private final List<Geometry> geometryList;

    public Placemark(String name, String description, TimePrimitive timePrimitive, List<Geometry> geometryList) {
        this.name = name;
        this.description = description;
        this.timePrimitive = timePrimitive;
        this.geometryList = geometryList;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** null when the placemark has no time. */
    public TimePrimitive getTimePrimitive() {
        return timePrimitive;
    }

    public List<Geometry> getGeometryList() {
        return geometryList;
    }
}
