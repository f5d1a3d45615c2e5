// Stand-in for the AIS toolkit's message base class: holds the de-armoured 6-bit payload of one
// (joined) AIVDM / AIVDO sentence and reads its fields.
package de.baderjene.aistoolkit.aisparser.message;

public class Message {
    /** "!AIVDM" or "!AIVDO". */
    protected final String messageType;
    private final String payload;
    private final int bitCount;

    public Message(String messageType, String payload, int fillBits) {
        this.messageType = messageType;
        this.payload = payload;
        this.bitCount = payload.length() * 6 - fillBits;
    }

    /** Message type, 1 to 27. */
    public int getType() {
        return unsigned(0, 6);
    }

    /** De-armours one payload character into its 6-bit value. */
    public static int sixBits(char c) {
        int v = c - 48;
        return v > 40 ? v - 8 : v;
    }

    /** Reads an unsigned field; bits past the end of the payload read as 0. */
    protected int unsigned(int start, int length) {
        int value = 0;
        for (int i = start; i < start + length; i++) {
            int bit = i < bitCount ? (sixBits(payload.charAt(i / 6)) >> (5 - i % 6)) & 1 : 0;
            value = (value << 1) | bit;
        }
        return value;
    }

    /** Reads a two's complement field. */
    protected int signed(int start, int length) {
        int value = unsigned(start, length);
        return value >= 1 << (length - 1) ? value - (1 << length) : value;
    }

    /** Reads 6-bit text, without the '@' padding and trailing blanks. */
    protected String text(int start, int chars) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < chars; i++) {
            int c = unsigned(start + i * 6, 6);
            s.append((char) (c < 32 ? c + 64 : c));
        }
        int at = s.indexOf("@");
        return (at < 0 ? s.toString() : s.substring(0, at)).replaceAll(" +$", "");
    }
}
