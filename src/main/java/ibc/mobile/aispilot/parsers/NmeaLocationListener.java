package ibc.mobile.aispilot.parsers;

import java.util.EventListener;

/**
 * Receives the position kept by an NMEA parser after each parsed sentence.
 */
public interface NmeaLocationListener extends EventListener {
    void onNmeaLocationChange(NmeaLocationEvent event);
}
