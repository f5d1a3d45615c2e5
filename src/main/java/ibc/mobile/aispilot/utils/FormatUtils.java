package ibc.mobile.aispilot.utils;

import java.math.BigDecimal;

/*
	Clase que ofrece métodos a otras para formatear valores numéricos como texto con sus unidades
*/

public final class FormatUtils
{
    // Para formatear distancia
    public static String formatDistance(double value, String tipo) {

        String resultado = "";

        // Double.MAX_VALUE and negatives mean unknown and give an empty string; tipo must not be
        // null.
        if (value != Double.MAX_VALUE && value >= 0)
        {
            if (tipo.equals("KN"))
            {
                // The value is in metres; 2500 with "KN" gives 1.3nm, and below 1852 it gives
                // whole metres.
                if (value < 1852) // Mostrar en metros
                    resultado = Integer.toString((int) Math.round(value)) + "m";
                else // Mostrar en millas
                    resultado = new BigDecimal(value / 1852).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "nm";
            } else
            {
                if (value < 1000) // Mostrar en metros
                    resultado = Integer.toString((int) Math.round(value)) + "m";
                else // Mostrar en kms
                    resultado = new BigDecimal(value / 1000).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "km";
            }
        }
        return resultado;
    }

    // Para formatear velocidad
    public static String formatSpeed(double value, String tipo) {

        String resultado = "";

        if (value != Double.MAX_VALUE && value >= 0) {

            // The value is in knots; any tipo but "KN" gives km/h, so 10 becomes 18.5km/h.
            if (tipo.equals("KN")) {
                // Mostrar en kn
                resultado = new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "kn";
            } else {
                // Mostrar en km
                resultado = new BigDecimal((value * 1852) / 1000).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "km/h";
            }
        }

        return resultado;
    }

    // Convierte un valor decimal de horas al formato HH:MM:SS
    public static String hoursToHMS(double time) {
        // Input is decimal hours: 1.5 gives 01:30:00.
        long hours = (long) time;
        double minutes = (time - hours) * 60;
        long mins = (long) minutes;
        double secs = (minutes - mins) * 60;
        long s = (long) secs;
        String result_hours = String.format("%02d", (int) hours);
        String result_min = String.format("%02d", (int) mins);
        String result_sec = String.format("%02d", (int) s);
        return result_hours + ":" + result_min + ":" + result_sec;
    }

    // Método para formatear el bearing
    public static String formatBearing(double value)
    {
        String resultado = "";

        // 511 is the AIS "not available" heading; 359.6 rounds to 360°.
        if( value != 511 && value >= 0 )
            resultado =  Integer.toString((int) Math.round( value )) + "°";

        return resultado;
    }

}
