package ibc.mobile.aispilot.utils;

import java.util.Date;

/**
 * An entry of a remote (HTTP) map listing: path, name, type (0 file, 1 folder), modified date and size in bytes.
 */
public class HttpFileHolder {
    private final String absPath;
    private final String name;
    private final int type;
    private final Date modifiedDate;
    private final long size;

    public HttpFileHolder(String absPath, String name, int type, Date modifiedDate, long size) {
        this.absPath = absPath;
        this.name = name;
        this.type = type;
        this.modifiedDate = modifiedDate;
        this.size = size;
    }

    public String getAbsPath() {
        return absPath;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public long getSize() {
        return size;
    }
}
