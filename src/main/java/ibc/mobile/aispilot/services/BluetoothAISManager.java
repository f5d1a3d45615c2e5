/*
 * Connects to a Bluetooth serial device by address and turns its byte stream into AIS and NMEA
 * updates for a LocationService. connect starts a ConnectThread that opens an RFCOMM socket and
 * retries on failure. On success that thread calls manageConnectedSocket, which starts a
 * ConnectedThread. The ConnectedThread reads the stream, splits it into lines, stores each line
 * through the content provider on a separate log thread, and parses it into the listener. The
 * running flag and the mConnectThread field are checked by both threads, so clearing either ends
 * reconnecting and reading.
 */
package ibc.mobile.aispilot.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import de.baderjene.aistoolkit.aisparser.AISParser;

import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.parsers.NMEA;
import ibc.mobile.aispilot.parsers.NmeaLocationEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothAISManager {

    private Handler mHandler;
    private BluetoothAdapter mBtAdapter;
    public BluetoothDevice device;
    private BluetoothDevice btDevice;
    private LocationService btAISServiceListener;
    private String currAddress;
    /**
     * The standard Serial Port Profile UUID, so the device is reached as a plain serial link.
     */
    private static final UUID SERIAL_PORT_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private HandlerThread logThread;
    private Handler logHandler;
    /**
     * Set in the constructor; stopRunning clears it, which blocks further reconnect attempts and
     * ends the read loop on its next pass.
     */
    private boolean running = false;
    /**
     * packet and fragment are static and shared by every instance, so the log task captures its
     * own copy of each line.
     */
    private static String packet;
    private static String fragment;
    private StringBuilder aisBuilder;
    private volatile Thread vConnectedThread;
    private volatile Thread vConnectThread;

    public BluetoothAISManager() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        running = true;
    }

    public void setLocationListener(LocationService serviceListener) {
        this.btAISServiceListener = serviceListener;
    }

    public LocationService getLocationListener() {
        return btAISServiceListener;
    }

    /**
     * Closes the socket of any pending connect attempt before starting a new one, then replaces
     * the log thread whose handler the reader posts to.
     */
    public synchronized void connect(String address) {
        this.currAddress = address;
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        mConnectThread = new ConnectThread(device);
        mConnectThread.start();

        if (logThread != null) {
            logThread.quit();
        }
        logThread = new HandlerThread("logThread");
        logThread.start();

        logHandler = new Handler(logThread.getLooper());
    }

    /**
     * Called from the connect thread once its socket is connected; the older reader's streams are
     * closed first, which ends its loop.
     */
    public synchronized void manageConnectedSocket(BluetoothSocket socket) {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        mConnectedThread = new ConnectedThread(socket);

        mConnectedThread.start();
    }

    /**
     * Closing the socket makes a blocking read fail, and nulling mConnectThread both ends the read
     * loop and makes a pending retry hit a NullPointerException, which cancels its timer.
     */
    public synchronized void stop() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread.interrupt();
            this.mConnectedThread = null;
        }
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread.interrupt();
            this.mConnectThread = null;
        }
        if(logThread!=null){
            logThread.quit();
        }
    }

    public synchronized void stopRunning() {
        running = false;
    }

    private class ConnectThread extends Thread{
        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        /**
         * Counts attempts made by this instance; the cap of 100 at 2 s each bounds retrying to
         * roughly 200 seconds.
         */
        private int reconns = 0;

        public ConnectThread(BluetoothDevice device) {
            this.mmDevice = device;
            createSocket();
        }

        /**
         * A failed creation leaves mmSocket null, which run treats as a failed connect.
         */
        public void createSocket(){
            BluetoothSocket socket = null;
            try{
                socket = mmDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            }catch (IOException e) { };

            mmSocket = socket;
        }

        public void run() {
            try {
                // A socket that could not be made counts as a failed connect and is retried.
                if (mmSocket == null) throw new IOException("no socket");
                mmSocket.connect();
            }catch (IOException connectException) {
                try {
                    // Retry the connection every 2 seconds, up to 100 times
                    if(reconns<100) {
                        // The retry runs on the Timer's thread and calls run directly instead of
                        // starting a thread, so each attempt either schedules another timer or
                        // hands the socket to manageConnectedSocket from that thread.
                        if (running) {
                            final Timer reconnTimer = new Timer();
                            reconnTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        createSocket();
                                        // Calls run on whatever mConnectThread is at that moment,
                                        // which is this instance unless connect has replaced it.
                                        mConnectThread.run();
                                        reconnTimer.cancel();
                                    }
                                    catch (NullPointerException nne) {
                                        reconnTimer.cancel();
                                    }
                                }
                            }, 2000);

                            reconns += 1;
                        }
                    }
                    Log.i("AISCONNECT", "INTENTANDO RECONECTAR");
                } catch (Exception e2) {
                }
                return;
            }
            // Reached only after connect succeeded.
            manageConnectedSocket(mmSocket);
        }

        /**
         * Closing the socket also aborts a connect() that is blocked on it in run.
         */
        public void cancel() {
            if(mmSocket!=null) {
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
        private OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            if(mmInStream!=null) {
                try {
                    mmInStream.close();
                } catch (Exception e) { }
                mmInStream = null;
            }

            if(mmOutStream!=null) {
                try {
                    mmOutStream.close();
                } catch (Exception e) { }
                mmOutStream = null;
            }

            if(mmSocket!=null) {
                try {
                    mmSocket.close();
                }
                catch (Exception e) { }
                mmSocket = null;
            }

            // If either stream cannot be obtained it stays null, and a null input stream ends run
            // at once.
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            int bytes=0;
            int retries=0;

            // Each reader keeps its own parser: the reader that reconnects ends after starting the next one.
            AISParser aisParser = new AISParser();
            aisParser.register(btAISServiceListener);
            NMEA nmea = new NMEA();
            nmea.addEventListener(btAISServiceListener);
            StringBuilder builder = new StringBuilder();

            // Both conditions are checked again on every pass, so stop or stopRunning ends reading
            // after the current read returns.
            while (running && mConnectThread != null) {
                bytes = 0;

                InputStream in = mmInStream;
                if (in == null) break;   // cancel() has closed the streams
                try {
                    // A failed read leaves bytes at 0, so the continue below goes straight back to
                    // reading.
                    bytes = in.read(buffer);
                } catch (IOException e) {
                    retries += 1;
                    Log.i("BT CONNECTION", "CONNECTION LOST"+Integer.toString(retries));
                    // retries counts failed reads over the thread's whole life; on the sixth, the
                    // streams and socket are closed and the connect logic reruns synchronously on
                    // this thread before the loop ends.
                    if(retries>5){
                        cancel();

                        if (mConnectThread != null) {
                            mConnectThread.run();
                        }

                        break;
                    }
                }

                if(bytes>0) {
                    String incomingMessage = new String(buffer, 0, bytes);
                    builder.append(incomingMessage);
                } else {
                    continue;
                }

                // Split the received data into complete lines, keeping the remainder
                while (builder.indexOf("\n") != -1) {
                    // Example: a builder holding "A\r\nB" gives indexLF 2, packet "A\r" and
                    // builder "B", which waits for more bytes; several complete lines from one
                    // read are handled one at a time by this loop.
                    final int indexLF = builder.indexOf("\n");

                    packet = builder.toString().substring(0, indexLF);
                    final String line = packet;
                    fragment = builder.toString().substring(indexLF + 1);
                    builder.setLength(0);
                    builder.append(fragment);

                    try {
                        // The insert runs on the log thread so provider writes do not hold up
                        // reading; line is captured because packet is overwritten by the next line
                        // before the task runs.
                        logHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ContentValues values = new ContentValues();
                                values.put("message", line.replace("\r",""));
                                values.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                // mmsi and vessel_name are stored only once the service knows
                                // them, judged by comparing against its not-available markers.
                                if (LocationService.getMmsi() != LocationService.MMSI_NO_DISPONIBLE.intValue()) {
                                    values.put("mmsi", Integer.valueOf(LocationService.getMmsi()));
                                }

                                if(!LocationService.VESSELNAME_NOT_AVAILABLE.equals(btAISServiceListener.getVesselName())) {
                                    values.put("vessel_name", btAISServiceListener.getVesselName());
                                }

                                btAISServiceListener.getContentResolver().insert(
                                        IbcProvider.AISRAW_URI, values
                                );
                            }
                        });

                        // Carriage returns are stripped before parsing, and any exception from a
                        // malformed sentence is swallowed so one bad line does not end the reader.
                        if (packet.contains("!AIVDO") || packet.contains("!AIVDM")) {
                            aisParser.process(packet.replace("\r", ""));

                        } else if (packet.contains("$GPRMC") || packet.contains("$GNRMC") || packet.contains("$GNGGA") || packet.contains("$GPGGA") || packet.contains("$GNGLL") || packet.contains("$GPGLL") || packet.contains("$--ROT")) {
                            NMEA.GPSPosition position = nmea.parse(packet.replace("\r", ""));
                            nmea.dispatchEvent(new NmeaLocationEvent(position));
                        }
                    } catch (Exception ex) {

                    }
                }
            }

            // The listener is removed from both parsers when the loop ends, whichever way it ends.
            if(aisParser != null) {
                aisParser.unregister(btAISServiceListener);
                aisParser=null;
            }

            nmea.removeEventListener(btAISServiceListener);
        }

        /**
         * Sends raw bytes to the device, and an IOException is ignored.
         */
        public void write(byte[] bytes) {
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) { }
        }

        /**
         * run stops when it finds mmInStream null; each close is wrapped on its own so that one
         * failure does not leave the others open.
         */
        public void cancel() {
            try {
                if(mmInStream!=null) {
                    try {
                        mmInStream.close();
                    } catch (Exception e) {
                    }
                    mmInStream = null;
                }

                if(mmOutStream!=null) {
                    try {
                        mmOutStream.close();
                    } catch (Exception e) {

                    }
                    mmOutStream = null;
                }

                if(mmSocket!=null) {
                    try {
                        mmSocket.close();
                    } catch (Exception e) {

                    }
                    mmSocket = null;
                }
            } catch (Exception e2) {
            }
        }
    }
}
