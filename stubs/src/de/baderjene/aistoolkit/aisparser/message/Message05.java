// Stand-in for the AIS toolkit's static and voyage related data (message type 5).
package de.baderjene.aistoolkit.aisparser.message;

public class Message05 extends Message {

    public Message05(String messageType, String payload, int fillBits) {
        super(messageType, payload, fillBits);
    }

    public int getSourceMmsi() {
        return unsigned(8, 30);
    }

    public int getAisVersion() {
        return unsigned(38, 2);
    }

    public int getImoNumber() {
        return unsigned(40, 30);
    }

    public String getCallSign() {
        return text(70, 7);
    }

    public String getVesselName() {
        return text(112, 20);
    }

    public int getShipType() {
        return unsigned(232, 8);
    }

    /** Metres. */
    public int getDimensionToBow() {
        return unsigned(240, 9);
    }

    /** Metres. */
    public int getDimensionToStern() {
        return unsigned(249, 9);
    }

    /** Metres. */
    public int getDimensionToPort() {
        return unsigned(258, 6);
    }

    /** Metres. */
    public int getDimensionToStarboard() {
        return unsigned(264, 6);
    }

    public int getPositionFixType() {
        return unsigned(270, 4);
    }

    public int getEtaMonth() {
        return unsigned(274, 4);
    }

    public int getEtaDay() {
        return unsigned(278, 5);
    }

    public int getEtaHour() {
        return unsigned(283, 5);
    }

    public int getEtaMinute() {
        return unsigned(288, 6);
    }

    /** Metres. */
    public double getDraught() {
        return unsigned(294, 8) / 10.0;
    }

    public String getDestination() {
        return text(302, 20);
    }

    /** Data terminal equipment bit: 0 means ready. */
    public boolean isTerminalReady() {
        return unsigned(422, 1) == 0;
    }
}
