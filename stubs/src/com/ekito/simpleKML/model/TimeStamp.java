// Stand-in for simpleKML's TimeStamp: a time primitive of one instant.
package com.ekito.simpleKML.model;

public class TimeStamp extends TimePrimitive {
    private final String when;

    public TimeStamp(String when) {
        this.when = when;
    }

    /** As written in the file, e.g. "2017-05-01T10:20:30Z". */
    public String getWhen() {
        return when;
    }
}
