package ibc.mobile.aispilot.comparators;

import ibc.mobile.aispilot.models.AisVesselModel;

import java.util.Comparator;

public class DistanceComparator implements Comparator<AisVesselModel> {

    /**
     * If obj1's distance is null or NaN it sorts last. If obj2's is null or NaN it sorts last; two such
     * vessels compare equal. Otherwise the order is ascending.
     */
    public int compare(AisVesselModel obj1, AisVesselModel obj2) {
        // vessels without a known distance are listed last
        if (obj1.distanceTo == null || obj1.distanceTo.isNaN()) {
            return (obj2.distanceTo == null || obj2.distanceTo.isNaN()) ? 0 : 1;
        } else if (obj2.distanceTo == null || obj2.distanceTo.isNaN()) {
            return -1;
        } else {
            return obj1.distanceTo.compareTo(obj2.distanceTo);
        }
    }

}
