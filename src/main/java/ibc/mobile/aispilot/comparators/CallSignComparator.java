package ibc.mobile.aispilot.comparators;

import ibc.mobile.aispilot.models.AisVesselModel;

import java.util.Comparator;

public class CallSignComparator implements Comparator<AisVesselModel> {
    
    public static final String LAST_WORD = "ZZZZZZZZZZZZZZ";

    /**
     * A blank call sign sorts as LAST_WORD. The comparison is case-sensitive, so lowercase signs
     * sort after LAST_WORD. A null call_sign throws.
     */
    public int compare(AisVesselModel obj1, AisVesselModel obj2) {
        // use the legacy merge sort on the vessels list of call signs by setting the system property
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // if vessels do not have an assigned call sign then use LAST_WORD so they are listed last
        String v1 = (obj1.call_sign.trim().equals("")?LAST_WORD:obj1.call_sign.trim());
        String v2 = (obj2.call_sign.trim().equals("")?LAST_WORD:obj2.call_sign.trim());
        return v1.compareTo(v2);    
    }

}
