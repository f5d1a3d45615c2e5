/*
 * Finds the first attached USB device, gets the user's permission through a broadcast when needed,
 * and reads text from a bulk IN endpoint of an interface it can claim. connect() either opens at
 * once or registers permissionReceiver and requests permission; open() picks the endpoint and
 * starts a ConnectedThread. That thread splits the input into lines, posts each to a HandlerThread
 * that inserts it into the raw AIS table, and feeds AIS sentences to an AISParser and position
 * sentences to an NMEA parser, both reporting to the LocationService. When its loop ends, the
 * thread releases the device.
 */
package ibc.mobile.aispilot.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import de.baderjene.aistoolkit.aisparser.AISParser;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.parsers.NMEA;
import ibc.mobile.aispilot.parsers.NmeaLocationEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * Reads AIS/NMEA lines from the first attached USB serial device (bulk IN endpoint). Each line is
 * logged to the provider on a separate thread and fed to the AIS or NMEA parser. The activity is
 * told the outcome with the com.felhr.usbservice.* broadcasts.
 */
public class UsbAISManager {

    /**
     * Action of the PendingIntent; the intent is limited to this package and the receiver is
     * registered as not exported, so only this app's broadcast reaches it.
     */
    private static final String ACTION_USB_PERMISSION = "ibc.mobile.aispilot.USB_PERMISSION";

    /**
     * Serves as Context for system services, receivers and the provider, and as listener of both
     * parsers; it must be set before connect().
     */
    private LocationService usbAISServiceListener;
    private UsbManager usbManager;
    /**
     * Shared by connect(), the permission receiver, open() and the reading thread, which checks
     * whether it is still attached.
     */
    private UsbDevice device;
    /**
     * True only while permissionReceiver is registered, so it is unregistered at most once;
     * unregistering a receiver that is not registered throws.
     */
    private boolean waitingPermission = false;
    /**
     * Volatile because stop() writes it on a different thread from the reading loop that reads it.
     */
    private volatile boolean running = false;

    private Handler logHandler;
    private HandlerThread logThread;

    public UsbAISManager() {
        // The reading loop runs only while this is true; stop clears it.
        running = true;
    }

    public void setLocationListener(LocationService listener) {
        this.usbAISServiceListener = listener;
    }

    /**
     * Opens the first attached device, asking the user for permission first when it is missing.
     */
    public synchronized void connect() {
        // Each connect() starts a fresh log thread; once stop() quits it, log entries posted later
        // are dropped.
        logThread = new HandlerThread("logThread");
        logThread.start();
        logHandler = new Handler(logThread.getLooper());

        usbManager = (UsbManager) usbAISServiceListener.getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> devices = usbManager.getDeviceList().values().iterator();
        // With nothing attached the activity gets NO_USB and no reading starts; with several
        // devices only the first one the iterator returns is used.
        if (!devices.hasNext()) {
            send("com.felhr.usbservice.NO_USB");
            return;
        }
        device = devices.next();
        if (usbManager.hasPermission(device)) {
            open();
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From Android 13 a receiver registered at runtime must declare whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            usbAISServiceListener.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            usbAISServiceListener.registerReceiver(permissionReceiver, filter);
        }
        waitingPermission = true;
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(usbAISServiceListener.getPackageName());
        // A PendingIntent needs an explicit mutability flag from Android 12; the user's answer
        // arrives at permissionReceiver.
        usbManager.requestPermission(device, PendingIntent.getBroadcast(usbAISServiceListener, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * The user's answer to the permission request.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Synchronized with stop() so the two cannot both unregister the receiver; it
            // unregisters itself because each request expects a single answer.
            synchronized (UsbAISManager.this) {
                context.unregisterReceiver(this);
                waitingPermission = false;
                if (usbManager.hasPermission(device)) {
                    open();
                } else {
                    send(ITripActivity.ACTION_USB_PERMISSION_NOT_GRANTED);
                }
            }
        }
    };

    /**
     * Claims the interface that has a bulk IN endpoint and starts reading from it.
     */
    private void open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    // One connection is opened per matching endpoint; if the claim fails it is
                    // closed and the search moves on. force=true lets the claim detach a kernel
                    // driver.
                    UsbDeviceConnection connection = usbManager.openDevice(device);
                    if (connection != null && connection.claimInterface(usbInterface, true)) {
                        // GRANTED is sent when reading is about to start, both after a permission
                        // dialog and when permission was already held.
                        send(ITripActivity.ACTION_USB_PERMISSION_GRANTED);
                        new ConnectedThread(connection, usbInterface, endpoint).start();
                        return;
                    }
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        }
        // Reached when no interface has a bulk IN endpoint that could be opened and claimed.
        send("com.felhr.usbservice.USB_NOT_SUPPORTED");
    }

    /**
     * Stops reading; the reading thread releases the device. No broadcast is sent, since the
     * activity answers USB_DISCONNECTED by switching to internal GPS.
     */
    public synchronized void stop() {
        // The reading thread notices within one bulkTransfer timeout, about a second, and then
        // releases the interface and closes the connection itself.
        running = false;
        if (waitingPermission) {
            usbAISServiceListener.unregisterReceiver(permissionReceiver);
            waitingPermission = false;
        }
        if (logThread != null) {
            logThread.quit();
        }
    }

    private void send(String action) {
        usbAISServiceListener.sendBroadcast(new Intent(action));
    }

    private class ConnectedThread extends Thread {

        private final UsbDeviceConnection mmConnection;
        private final UsbInterface mmInterface;
        private final UsbEndpoint mmEndpoint;

        public ConnectedThread(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpoint) {
            mmConnection = connection;
            mmInterface = usbInterface;
            mmEndpoint = endpoint;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;

            AISParser aisParser = new AISParser();
            // Registered for the thread's lifetime and removed after the loop, so a finished
            // connection stops feeding the service.
            aisParser.register(usbAISServiceListener);
            NMEA nmeaParser = new NMEA();
            nmeaParser.addEventListener(usbAISServiceListener);

            // mySeq keeps the text after the last newline, since one read may end mid-sentence.
            StringBuilder mySeq = new StringBuilder();

            while (running) {
                // A timeout also gives -1, so only a device that has left the list ends the loop.
                bytes = mmConnection.bulkTransfer(mmEndpoint, buffer, buffer.length, 1000);
                // Example: a timeout while the device is still listed gives -1, skips the break
                // and reaches the continue below.
                if (bytes < 0 && !usbManager.getDeviceList().containsValue(device)) {
                    break;
                }
                if (bytes <= 0) {
                    continue;
                }
                mySeq.append(new String(buffer, 0, bytes));

                int firstPcktEnd;
                // Each complete line, stripped of CR, is logged and parsed; text after the last
                // newline waits for the next transfer.
                while ((firstPcktEnd = mySeq.indexOf("\n")) != -1) {
                    final String packet = mySeq.substring(0, firstPcktEnd).replace("\r", "");
                    mySeq.delete(0, firstPcktEnd + 1);

                    try {
                        // Logging runs on logThread so provider inserts do not slow reading; the
                        // stamp is taken when the entry is written, not when the line arrived.
                        logHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ContentValues updateValues = new ContentValues();
                                updateValues.put("message", packet);
                                updateValues.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                                // mmsi and vessel_name are left out of the row while the service
                                // does not know them.
                                if (LocationService.getMmsi() != LocationService.MMSI_NO_DISPONIBLE.intValue())
                                    updateValues.put("mmsi", Integer.valueOf(LocationService.getMmsi()));
                                if (!LocationService.VESSELNAME_NOT_AVAILABLE.equals(usbAISServiceListener.getVesselName()))
                                    updateValues.put("vessel_name", usbAISServiceListener.getVesselName());

                                usbAISServiceListener.getContentResolver().insert(IbcProvider.AISRAW_URI, updateValues);
                            }
                        });

                        // Every line is logged, but only AIS VDM/VDO and the listed position
                        // sentences are parsed; a parse exception is printed and the next line is
                        // handled.
                        if (packet.contains("!AIVDO") || packet.contains("!AIVDM")) {
                            aisParser.process(packet);
                        } else if (packet.contains("$GPRMC") || packet.contains("$GNRMC") ||
                                packet.contains("$GNGGA") || packet.contains("$GPGGA") ||
                                packet.contains("$GNGLL") || packet.contains("$GPGLL") ||
                                packet.contains("$--ROT")) {
                            nmeaParser.dispatchEvent(new NmeaLocationEvent(nmeaParser.parse(packet)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            aisParser.unregister(usbAISServiceListener);
            nmeaParser.removeEventListener(usbAISServiceListener);
            // The thread owns the connection from open() onward, so it releases the interface and
            // closes the connection here.
            mmConnection.releaseInterface(mmInterface);
            mmConnection.close();

            // Still running means the device went away rather than stop() being called.
            if (running) {
                send("com.felhr.usbservice.USB_DISCONNECTED");
            }
        }
    }
}
