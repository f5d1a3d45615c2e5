// Stand-in for simpleKML's Kml: the root of a KML file.
package com.ekito.simpleKML.model;

public class Kml {
    private final Feature feature;

    public Kml(Feature feature) {
        this.feature = feature;
    }

    /** The top feature, usually a Document. */
    public Feature getFeature() {
        return feature;
    }
}
