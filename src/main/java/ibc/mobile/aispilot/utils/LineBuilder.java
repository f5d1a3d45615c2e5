/*
 * Collects text in one buffer: addLine ends each piece with '\n', append adds it bare, and
 * toString returns everything so far.
 */
package ibc.mobile.aispilot.utils;

/**
 * Builds text line by line.
 */
public class LineBuilder {
    private final StringBuilder builder = new StringBuilder();

    public void addLine(String line) {
        builder.append(line).append('\n');
    }

    public void append(String text) {
        // No newline is added here, so a following addLine continues this same line.
        builder.append(text);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
