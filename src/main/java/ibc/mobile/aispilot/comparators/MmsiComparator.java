package ibc.mobile.aispilot.comparators;

import ibc.mobile.aispilot.models.AisVesselModel;

import java.util.Comparator;

public class MmsiComparator implements Comparator<AisVesselModel> {

    /**
     * If obj1's MMSI is null it sorts after obj2, and vice versa; two null MMSIs compare equal.
     * Otherwise the MMSIs' own compareTo decides the order.
     */
    public int compare(AisVesselModel obj1, AisVesselModel obj2) {
        // use the legacy merge sort on the vessels list of MMSIs by setting the system property
    	System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // vessels without an MMSI are listed last
        if (obj1.mmsi == null) {
        	return (obj2.mmsi == null) ? 0 : 1;
        } else if (obj2.mmsi == null) {
        	return -1;
        } else {
        	return obj1.mmsi.compareTo(obj2.mmsi);
        }
        
    }

}
