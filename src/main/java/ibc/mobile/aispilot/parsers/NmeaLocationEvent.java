package ibc.mobile.aispilot.parsers;

import java.util.EventObject;

/**
 * An NMEA position update; its source is the parser's NMEA.GPSPosition.
 */
public class NmeaLocationEvent extends EventObject {
    public NmeaLocationEvent(NMEA.GPSPosition source) {
        super(source);
    }
}
