package ibc.mobile.aispilot.utils;

import java.util.Locale;

/**
 * Degrees and decimal minutes text for coordinates; the hemisphere letter is given separately.
 */
public final class LatLonFormat {

    /** Unsigned degrees and minutes with three decimals, without spaces, e.g. 40°25.300'. */
    public static String toGM(double value) {
        long thousandths = Math.round(Math.abs(value) * 60000);
        return String.format(Locale.US, "%d\u00b0%06.3f'", thousandths / 60000, (thousandths % 60000) / 1000.0);
    }

    public static String getLatitudeHemisphere(double latitude) {
        return latitude < 0 ? "S" : "N";
    }

    public static String getLongitudeHemisphere(double longitude) {
        return longitude < 0 ? "W" : "E";
    }
}
