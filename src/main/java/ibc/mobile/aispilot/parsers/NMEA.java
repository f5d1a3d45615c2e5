package ibc.mobile.aispilot.parsers;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses NMEA 0183 sentences (RMC, GGA, GLL of any talker, and ROT) into one position that each sentence
 * updates with the fields it carries, and hands it to the registered listeners.
 */
public class NMEA {

    /** The last known fix: signed decimal degrees, knots, course degrees, UTC time as hhmmss.ss, rate of turn deg/min. */
    public static class GPSPosition {
        public float time = 0.0f;
        public float lat = 0.0f;
        public float lon = 0.0f;
        public float velocity = 0.0f;
        public float dir = 0.0f;
        public double rot = -99999.0;
    }

    private final GPSPosition position = new GPSPosition();
    private final List<NmeaLocationListener> listeners = new ArrayList<NmeaLocationListener>();

    /**
     * Parses one sentence and returns the updated position. A sentence whose *hh checksum (XOR of the characters
     * between '$' and '*') does not match throws, and the position keeps its last values.
     */
    public GPSPosition parse(String line) {
        String sentence = line.trim();
        int star = sentence.indexOf('*');
        if (star >= 0) {
            int sum = 0;
            for (int i = sentence.indexOf('$') + 1; i < star; i++) {
                sum ^= sentence.charAt(i);
            }
            if (Integer.parseInt(sentence.substring(star + 1), 16) != sum) {
                throw new IllegalArgumentException("Bad NMEA checksum: " + sentence);
            }
            sentence = sentence.substring(0, star);
        }
        String[] f = sentence.split(",", -1);
        String type = f[0].length() >= 3 ? f[0].substring(f[0].length() - 3) : "";
        if (type.equals("RMC")) {
            setTime(f[1]);
            setPosition(f[3], f[4], f[5], f[6]);
            if (f[7].length() > 0) {
                position.velocity = Float.parseFloat(f[7]);
            }
            if (f[8].length() > 0) {
                position.dir = Float.parseFloat(f[8]);
            }
        } else if (type.equals("GGA")) {
            setTime(f[1]);
            setPosition(f[2], f[3], f[4], f[5]);
        } else if (type.equals("GLL")) {
            setPosition(f[1], f[2], f[3], f[4]);
            if (f.length > 5) {
                setTime(f[5]);
            }
        } else if (type.equals("ROT")) {
            if (f[1].length() > 0) {
                position.rot = Double.parseDouble(f[1]);
            }
        }
        return position;
    }

    private void setTime(String value) {
        if (value.length() > 0) {
            position.time = Float.parseFloat(value);
        }
    }

    private void setPosition(String lat, String ns, String lon, String ew) {
        if (lat.length() > 0 && lon.length() > 0) {
            position.lat = (float) (toDegrees(lat) * (ns.equals("S") ? -1 : 1));
            position.lon = (float) (toDegrees(lon) * (ew.equals("W") ? -1 : 1));
        }
    }

    /** ddmm.mmmm or dddmm.mmmm to decimal degrees. */
    private static double toDegrees(String value) {
        double v = Double.parseDouble(value);
        double degrees = Math.floor(v / 100);
        return degrees + (v - degrees * 100) / 60;
    }

    public void addEventListener(NmeaLocationListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(NmeaLocationListener listener) {
        listeners.remove(listener);
    }

    public void dispatchEvent(NmeaLocationEvent event) {
        for (NmeaLocationListener listener : listeners) {
            listener.onNmeaLocationChange(event);
        }
    }
}
