package ibc.mobile.aispilot.comparators;

import ibc.mobile.aispilot.models.AisVesselModel;

import java.util.Comparator;

public class CPATimeComparator implements Comparator<AisVesselModel> {
    
    public static final Double LAST_WORD = 99999999999999D;

    /**
     * If obj1's time is null or NaN, obj1 sorts after obj2. If obj2's is null or NaN, obj2 sorts after;
     * two such vessels compare equal. Otherwise the order is ascending by CPA time.
     */
    public int compare(AisVesselModel obj1, AisVesselModel obj2) {
        // use the legacy merge sort on the nearest CPA list of times
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        if (obj1.cpaTime == null || obj1.cpaTime.isNaN()) {
            return (obj2.cpaTime == null || obj2.cpaTime.isNaN()) ? 0 : 1;
        } else if (obj2.cpaTime == null || obj2.cpaTime.isNaN()) {
            return -1;
        } else {
            return obj1.cpaTime.compareTo(obj2.cpaTime);
        }
    }

}
