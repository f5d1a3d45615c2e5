// Stand-in for the AIS toolkit's position report (message types 1, 2 and 3).
package de.baderjene.aistoolkit.aisparser.message;

public class Message01 extends Message {

    public Message01(String messageType, String payload, int fillBits) {
        super(messageType, payload, fillBits);
    }

    /** "!AIVDM" (other vessel) or "!AIVDO" (own vessel). */
    public String getMessageType() {
        return messageType;
    }

    public int getSourceMmsi() {
        return unsigned(8, 30);
    }

    public int getNavigationStatus() {
        return unsigned(38, 4);
    }

    /** Raw rate of turn, -127 to 127; 128 when not available (raw -128). */
    public double getRateOfTurn() {
        int rot = signed(42, 8);
        return rot == -128 ? 128 : rot;
    }

    /** Knots; 102.3 when not available. */
    public double getSpeedOverGround() {
        return unsigned(50, 10) / 10.0;
    }

    /** Degrees, east positive; 181 when not available. */
    public double getLongitude() {
        return signed(61, 28) / 600000.0;
    }

    /** Degrees, north positive; 91 when not available. */
    public double getLatitude() {
        return signed(89, 27) / 600000.0;
    }

    /** Degrees; 360 when not available. */
    public double getCourseOverGround() {
        return unsigned(116, 12) / 10.0;
    }

    /** Degrees 0 to 359; 511 when not available. */
    public int getTrueHeading() {
        return unsigned(128, 9);
    }

    /** Second of the UTC minute of the report. */
    public int getTimestamp() {
        return unsigned(137, 6);
    }

    public int getManeuverIndicator() {
        return unsigned(143, 2);
    }

    public int getRadioStatus() {
        return unsigned(149, 19);
    }
}
