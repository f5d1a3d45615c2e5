package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a WiFi AIS/NMEA source: a TCP server on 127.0.0.1 and a free port that writes the
 * lines of a file (.ais / NMEA) to each connection, one every delayMs, then keeps it open until
 * dropConnections() or close().
 */
public class AisFeeder extends Thread {

    private final ServerSocket server;
    private final List<String> lines;
    private final long delayMs;
    private final List<Socket> sockets = new ArrayList<Socket>();

    public AisFeeder(File file, long delayMs) throws IOException {
        this.lines = Files.readAllLines(file.toPath());
        this.delayMs = delayMs;
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
        start();
    }

    /** The port to type into the WiFi dialog, with address 127.0.0.1. */
    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket s = server.accept();
                synchronized (sockets) {
                    sockets.add(s);
                }
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            OutputStream os = s.getOutputStream();
                            for (String line : lines) {
                                os.write((line + "\r\n").getBytes("US-ASCII"));
                                os.flush();
                                Thread.sleep(delayMs);
                            }
                        } catch (Exception e) {
                            // the reader went away
                        }
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Closes the open connections, as a server that drops its clients; it goes on accepting new ones. */
    public void dropConnections() throws IOException {
        synchronized (sockets) {
            for (Socket s : sockets) s.close();
            sockets.clear();
        }
    }

    public void close() throws IOException {
        server.close();
        dropConnections();
    }
}
