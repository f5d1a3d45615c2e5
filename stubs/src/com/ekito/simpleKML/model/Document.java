// Stand-in for simpleKML's Document: a container of features.
package com.ekito.simpleKML.model;

import java.util.List;

public class Document extends Feature {
    private final List<Feature> featureList;

    public Document(List<Feature> featureList) {
        this.featureList = featureList;
    }

    public List<Feature> getFeatureList() {
        return featureList;
    }
}
