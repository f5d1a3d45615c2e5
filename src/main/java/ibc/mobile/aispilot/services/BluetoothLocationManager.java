/*
 * Connects to a Bluetooth serial GPS by address and turns its byte stream into NMEA position
 * events for a LocationService. connect() starts a ConnectThread that opens an insecure RFCOMM
 * socket and, once connected, hands it to manageConnectedSocket(), which starts a ConnectedThread.
 * That thread splits the stream into lines and passes position sentences to its own NMEA parser.
 * Failed connects are retried on a Timer, and repeated read failures rerun the connect logic.
 * stop() closes both threads' sockets, and stopRunning() clears the flag that the read loop and
 * the retries both check.
 */
package ibc.mobile.aispilot.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import ibc.mobile.aispilot.parsers.NMEA;
import ibc.mobile.aispilot.parsers.NmeaLocationEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Reads NMEA position lines from a Bluetooth serial GPS and feeds them to the NMEA parser. The
 * twin of BluetoothAISManager without AIS and without logging.
 */
public class BluetoothLocationManager {

    private BluetoothAdapter mBtAdapter;
    /**
     * Receives every position event; set it before connecting, since each ConnectedThread
     * registers it on its parser when it starts.
     */
    private LocationService btServiceListener;
    /**
     * Serial Port Profile UUID, used with an insecure RFCOMM socket.
     */
    private static final UUID SERIAL_PORT_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Doubles as the "connection still wanted" signal: only stop() nulls it, which ends the read
     * loop and makes a pending retry end its chain.
     */
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private boolean running = false;

    /**
     * running starts true. stopRunning() ends the read loop and the connect retries.
     */
    public BluetoothLocationManager() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        running = true;
    }

    public void setLocationListener(LocationService serviceListener) {
        this.btServiceListener = serviceListener;
    }

    /**
     * Cancelling the previous ConnectThread closes its socket, so only one connect attempt holds a
     * socket at a time; getRemoteDevice throws on an address that is not a valid Bluetooth MAC.
     */
    public synchronized void connect(String address) {
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    /**
     * Runs on the ConnectThread after a successful connect; synchronized with stop() so swapping
     * and starting the reader happen together. The old reader's stream and socket are closed
     * before the new one starts.
     */
    public synchronized void manageConnectedSocket(BluetoothSocket socket) {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
        }

        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
    }

    /**
     * Closing the socket is what unblocks a pending read or connect.
     */
    public synchronized void stop() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    public synchronized void stopRunning() {
        running = false;
    }

    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        /**
         * Counts the retries scheduled by this instance; at 100 no more are scheduled, so a silent
         * device is retried for roughly 200 seconds plus the time of the attempts themselves.
         */
        private int reconns = 0;

        public ConnectThread(BluetoothDevice device) {
            this.mmDevice = device;
            createSocket();
        }

        public void createSocket() {
            try {
                mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            } catch (IOException e) {
                mmSocket = null;
            }
        }

        /**
         * Retries run on a Timer thread every 2 seconds, up to 100 times, and call run() directly.
         */
        public void run() {
            try {
                // A socket that could not be made counts as a failed connect and is retried.
                if (mmSocket == null) throw new IOException("no socket");
                mmSocket.connect();
            } catch (IOException connectException) {
                // A retry is scheduled only while running is true; otherwise the failed attempt
                // just ends here.
                if (reconns < 100 && running) {
                    final Timer reconnTimer = new Timer();
                    reconnTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                createSocket();
                                // After stop() has nulled mConnectThread this throws, which ends
                                // the retries.
                                mConnectThread.run();
                                reconnTimer.cancel();
                            } catch (NullPointerException nne) {
                                reconnTimer.cancel();
                            }
                        }
                    }, 2000);
                    reconns += 1;
                }
                Log.i("GPSCONNECT", "INTENTANDO RECONECTAR");
                return;
            }
            // Reached only when connect() returned without an exception; from here on the socket
            // belongs to the ConnectedThread.
            manageConnectedSocket(mmSocket);
        }

        public void cancel() {
            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (Exception e) {
                }
                mmSocket = null;
            }
        }
    }

    private class ConnectedThread extends Thread {
        private BluetoothSocket mmSocket;
        private InputStream mmInStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
            } catch (IOException e) { }
        }

        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            int retries = 0;

            NMEA nmea = new NMEA();
            // The parser and its listener registration exist only for this loop; removing the
            // listener at the end detaches the service.
            nmea.addEventListener(btServiceListener);
            StringBuilder builder = new StringBuilder();

            // mConnectThread stays set while connected, so the loop ends on stopRunning() or
            // stop(), checked again after each read returns.
            while (running && mConnectThread != null) {
                bytes = 0;
                try {
                    bytes = mmInStream.read(buffer);
                } catch (Exception e) {
                    // retries counts every read failure of this thread, consecutive or not, and is
                    // never reset.
                    retries += 1;
                    Log.i("BT CONNECTION", "CONNECTION LOST" + Integer.toString(retries));
                    // After the sixth read failure the connect logic reruns on this thread.
                    if (retries > 5) {
                        cancel();
                        if (mConnectThread != null) {
                            mConnectThread.run();
                        }
                        break;
                    }
                }
                if (bytes <= 0) {
                    continue;
                }
                builder.append(new String(buffer, 0, bytes));

                // Split the received data into complete lines, keeping the remainder
                int indexLF;
                // For example, "A\r\nB" gives the packet "A" and keeps "B" until a later read
                // supplies its newline.
                while ((indexLF = builder.indexOf("\n")) != -1) {
                    String packet = builder.substring(0, indexLF).replace("\r", "");
                    builder.delete(0, indexLF + 1);

                    try {
                        // Only RMC, GGA and GLL from GP or GN talkers and $--ROT are parsed; parse
                        // errors such as a bad checksum or a short sentence are swallowed so one
                        // bad line does not end the loop.
                        if (packet.contains("$GPRMC") || packet.contains("$GNRMC") || packet.contains("$GNGGA") || packet.contains("$GPGGA") || packet.contains("$GNGLL") || packet.contains("$GPGLL") || packet.contains("$--ROT")) {
                            NMEA.GPSPosition position = nmea.parse(packet);
                            // The event carries the parser's single GPSPosition object, updated in
                            // place by each sentence.
                            nmea.dispatchEvent(new NmeaLocationEvent(position));
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            nmea.removeEventListener(btServiceListener);
        }

        public void cancel() {
            try {
                if (mmInStream != null) {
                    mmInStream.close();
                }
            } catch (Exception e) { }
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (Exception e) { }
            mmInStream = null;
            mmSocket = null;
        }
    }
}
