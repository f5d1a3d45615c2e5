package ibc.mobile.aispilot.comparators;

import ibc.mobile.aispilot.models.AisVesselModel;

import java.util.Comparator;

public class CPADistanceComparator implements Comparator<AisVesselModel> {
    
    /**
     * If obj1's distance is null or NaN, obj1 sorts after obj2. If obj2's is null or NaN, obj2 sorts
     * after; two such vessels compare equal. Otherwise the order is ascending by distance.
     */
    public int compare(AisVesselModel obj1, AisVesselModel obj2) {
        // use the legacy merge sort on the nearest CPA list of distances
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        if (obj1.cpaDistance == null || obj1.cpaDistance.isNaN()) {
            return (obj2.cpaDistance == null || obj2.cpaDistance.isNaN()) ? 0 : 1;
        } else if (obj2.cpaDistance == null || obj2.cpaDistance.isNaN()) {
            return -1;
        } else {
            return obj1.cpaDistance.compareTo(obj2.cpaDistance);
        }
    }

}
