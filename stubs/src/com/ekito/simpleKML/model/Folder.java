// Stand-in for simpleKML's Folder: a container of features.
package com.ekito.simpleKML.model;

import java.util.List;

public class Folder extends Feature {
    private final List<Feature> featureList;

    public Folder(List<Feature> featureList) {
        this.featureList = featureList;
    }

    public List<Feature> getFeatureList() {
        return featureList;
    }
}
