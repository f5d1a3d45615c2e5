// Stand-in for ftp4j's FTPFile: one entry of a directory listing, read from commons-net's FTPFile.
package it.sauronsoftware.ftp4j;

import java.util.Date;

public class FTPFile {
    /** Same values as commons-net's file types. */
    public static final int TYPE_FILE = org.apache.commons.net.ftp.FTPFile.FILE_TYPE;
    public static final int TYPE_DIRECTORY = org.apache.commons.net.ftp.FTPFile.DIRECTORY_TYPE;
    public static final int TYPE_LINK = org.apache.commons.net.ftp.FTPFile.SYMBOLIC_LINK_TYPE;

    private final org.apache.commons.net.ftp.FTPFile file;

    FTPFile(org.apache.commons.net.ftp.FTPFile file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    /** TYPE_FILE, TYPE_DIRECTORY or TYPE_LINK. */
    public int getType() {
        return file.getType();
    }

    /** Bytes. */
    public long getSize() {
        return file.getSize();
    }

    /** Last modification; the epoch when the listing gives none. */
    public Date getModifiedDate() {
        return file.getTimestamp() == null ? new Date(0) : file.getTimestamp().getTime();
    }
}
