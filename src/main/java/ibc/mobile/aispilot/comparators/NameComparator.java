package ibc.mobile.aispilot.comparators;

import ibc.mobile.aispilot.models.AisVesselModel;

import java.util.Comparator;

public class NameComparator implements Comparator<AisVesselModel> {
    
    public static final String LAST_WORD = "ZZZZZZZZZZZZZZ";

    /**
     * A blank name sorts as LAST_WORD. The comparison is case-sensitive, so lowercase names sort
     * after LAST_WORD. A null vessel_name throws.
     */
    public int compare(AisVesselModel obj1, AisVesselModel obj2) {
        // use the legacy merge sort on the vessels list of names by setting the system property
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // if vessels do not have an assigned name then use LAST_WORD so they are listed last
        String v1 = (obj1.vessel_name.trim().equals("")?LAST_WORD:obj1.vessel_name.trim());
        String v2 = (obj2.vessel_name.trim().equals("")?LAST_WORD:obj2.vessel_name.trim());
        return v1.compareTo(v2);
    }

}
