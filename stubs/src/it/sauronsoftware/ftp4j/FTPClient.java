// Stand-in for ftp4j's FTPClient: hands the protocol on to commons-net (port 21, passive mode).
// A command the server refuses throws an IOException.
package it.sauronsoftware.ftp4j;

import java.io.IOException;

public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();

    public void connect(String host) throws IOException {
        client.connect(host, org.apache.commons.net.ftp.FTP.DEFAULT_PORT);
        client.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IOException {
        if (!client.login(user, password)) {
            throw new IOException(client.getReplyString());
        }
    }

    public void changeDirectory(String path) throws IOException {
        if (!client.changeWorkingDirectory(path)) {
            throw new IOException(client.getReplyString());
        }
    }

    /** Entries of the current directory. */
    public FTPFile[] list() throws IOException {
        org.apache.commons.net.ftp.FTPFile[] entries = client.listFiles();
        FTPFile[] files = new FTPFile[entries.length];
        for (int i = 0; i < entries.length; i++) {
            files[i] = new FTPFile(entries[i]);
        }
        return files;
    }

    /** Closes the connection, sending QUIT first if sendQuitCommand. */
    public void disconnect(boolean sendQuitCommand) throws IOException {
        if (sendQuitCommand) {
            client.logout();
        }
        client.disconnect();
    }
}
