package ibc.mobile.aispilot.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.BluetoothGPSList;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.NavigationDrawerFragment;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.fragments.AisFragment;
import ibc.mobile.aispilot.models.AisVesselModel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.AisFeeder;

/** Jobs 6-10: the position and AIS sources the user picks in the main screen's GPS mode menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PositionSourcesJobTest.RfcommShadow.class)
public class PositionSourcesJobTest {

    /**
     * Vessel 224000001 at 36.51 N 6.3 W, 10 kn, course 90; its type 5 (two fragments): "SEA ONE", call sign
     * EAB1, bow 50 m, draught 5.5 m; vessel 224000009 at 36.55 N 6.25 W, 12.3 kn, course 45.
     */
    private static final String[] AIS = {
            "!AIVDM,1,1,,A,13EWp0@P1TOS:C0Dq2D3Q2l00000,0*19",
            "!AIVDM,2,1,3,A,53EWp0@00000D4;4001<D60tpD000000000000166@D565WdN=hhA2FP0000,0*64",
            "!AIVDM,2,2,3,A,00000000000,2*27",
            "!AIVDM,1,1,,A,13EWp2@P1sOSHtPDrP41hQH00000,0*74"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ITripActivity activity;
    private LocationService service;

    /** The host's Bluetooth stack: an insecure RFCOMM socket to the paired device is Robolectric's socket. */
    @Implements(BluetoothDevice.class)
    public static class RfcommShadow extends ShadowBluetoothDevice {
        /** How many of the next sockets the stack cannot make (as when the device's service is not found). */
        static int refusals;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (refusals > 0) {
                refusals--;
                throw new IOException("Service discovery failed");
            }
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /** The main screen as the app starts it (Splash has made filesDir/Nautic), with the service it binds. */
    @Before
    public void startMain() throws Exception {
        new File(AppHost.app().getFilesDir(), "Nautic").mkdirs();
        activity = AppHost.startMain(new Intent(AppHost.app(), ITripActivity.class)).get();
        service = ReflectionHelpers.getField(activity, "mService");
    }

    /** Back to internal GPS, so no reader of this test outlives it. */
    @After
    public void backToInternalGps() {
        service.startGpsModeGpsInt();
    }

    @Test
    public void internalGpsFixIsBroadcastInKnots() {
        menu(R.id.action_gps_mode_gpsint);
        fix(36.5, -6.3);
        Intent update = null;
        for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if (LocationService.BROADCAST_LOCATION_UPDATE.equals(i.getAction())) update = i;
        }
        assertNotNull(update);
        assertEquals(36.5, update.getDoubleExtra(LocationService.LATITUDE, 0), 1e-9);
        assertEquals("WEST", update.getStringExtra(LocationService.LONH));
        assertEquals(9.72, update.getDoubleExtra(LocationService.SPEED, 0), 0.005); // 5 m/s
        assertEquals(90f, update.getFloatExtra(LocationService.BEARING, 0), 0);
    }

    @Test
    public void bluetoothGpsPositionFromNmea() throws Exception {
        BluetoothSocket socket = pickPairedDevice(R.id.action_gps_mode_bluetooth);
        // a sentence whose checksum fails (it says 44 N) is dropped; the good one after it is taken
        feed(socket, "$GPRMC,123519,A,4400.000,N,00600.000,E,10.5,90.0,230394,,*00",
                "$GPRMC,123519,A,3630.000,N,00618.000,W,10.5,90.0,230394,,*09");
        assertTrue(AppHost.waitFor(() -> service.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE, 5000));
        for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) {
            assertNotEquals(44.0, i.getDoubleExtra(LocationService.LATITUDE, 0), 1e-9);
        }
        assertEquals(LocationService.GPS_MODE_BLUETOOTH, service.getGpsMode());
        assertEquals(36.5, service.getLatitude(), 1e-5);
        assertEquals(-6.3, service.getLongitude(), 1e-5);
        assertEquals(10.5, service.getSpeed(), 1e-9);
        assertEquals(90f, service.getBearing(), 0);
    }

    @Test
    public void bluetoothAisFillsVesselsAndLog() throws Exception {
        BluetoothSocket socket = pickPairedDevice(R.id.action_gps_mode_ais_bt);
        feed(socket, AIS);
        assertTrue(AppHost.waitFor(() -> loggedLines().size() == AIS.length && vesselsArrived(), 5000));
        assertEquals(LocationService.GPS_MODE_AIS_BT, service.getGpsMode());
        assertVessels();
        assertEquals(Arrays.asList(AIS), loggedLines());
        assertSwitchingOffEndsWithoutException(reader("btAisManager"), () -> { });
    }

    /** Issue 25 find 46: the receiver's socket cannot be made at the first try; the retry 2 s later reads it. */
    @Test
    public void bluetoothAisRetriesWhenTheSocketCannotBeMade() throws Exception {
        RfcommShadow.refusals = 1;
        BluetoothSocket socket = pickPairedDevice(R.id.action_gps_mode_ais_bt);
        feed(socket, AIS);
        assertTrue(AppHost.waitFor(this::vesselsArrived, 5000));
    }

    @Test
    public void wifiAisRefusesEmptyIpThenReadsTheServer() throws Exception {
        File file = tmp.newFile("feed.ais");
        Files.write(file.toPath(), Arrays.asList(AIS));
        AisFeeder feeder = new AisFeeder(file, 20);
        EditText ip = wifiDialog("", feeder.getPort());
        assertEquals("Requerido", ip.getError().toString());
        assertEquals(LocationService.GPS_MODE_GPSINT, service.getGpsMode());

        wifiDialog("127.0.0.1", feeder.getPort());
        assertEquals(LocationService.GPS_MODE_AIS_WIFI, service.getGpsMode());
        assertTrue(AppHost.waitFor(() -> loggedLines().size() == AIS.length && vesselsArrived(), 5000));
        assertVessels();
        assertEquals(Arrays.asList(AIS), loggedLines());
        // the user opens the AIS list: both vessels are listed, though the own position is not known
        ((NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).selectItem(2);
        AppHost.idle();
        AisFragment list = (AisFragment) activity.getSupportFragmentManager().findFragmentByTag(ITripActivity.AIS_FRAGMENT_TAG);
        assertTrue(AppHost.waitFor(() -> list.getListAdapter().getCount() == 2, 5000));

        // the server drops the connection: the reader reconnects and its successor reads the vessels again
        service.resetAisMap();
        Thread first = reader("wfAisManager");
        feeder.dropConnections();
        first.join(5000);
        assertTrue(AppHost.waitFor(this::vesselsArrived, 5000));
        Thread second = reader("wfAisManager");
        assertNotSame(first, second);
        // switched off while the reader waits for data, it ends though the server keeps the connection (issue 25 find 38)
        assertSwitchingOffEndsWithoutException(second, () -> { });
        feeder.close();
    }

    @Test
    public void usbAisWithoutDeviceSaysSoAndKeepsInternalGps() {
        menu(R.id.action_gps_mode_ais_usb);
        assertEquals("No USB connected", ShadowToast.getTextOfLatestToast());
        assertEquals(LocationService.GPS_MODE_AIS_USB, service.getGpsMode());
        fix(36.5, -6.3);
        assertEquals(36.5, service.getLatitude(), 1e-9);
    }

    /** The reader thread of the service's manager of that name. */
    private Thread reader(String manager) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, manager), "mConnectedThread");
    }

    /**
     * Switches the source off (back to internal GPS), then the link's far end closes: the source's reader thread
     * ends, with no uncaught exception.
     */
    private void assertSwitchingOffEndsWithoutException(Thread reader, AutoCloseable farEnd) throws Exception {
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            menu(R.id.action_gps_mode_gpsint);
            farEnd.close();
            reader.join(5000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertFalse(reader.isAlive());
        assertEquals(Collections.emptyList(), uncaught);
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.idle();
    }

    /** The device's GPS reports a fix at 5 m/s, course 90. */
    private void fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setSpeed(5f);
        fix.setBearing(90f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHost.idle();
    }

    /** Pairs a receiver, picks it in BluetoothGPSList and returns the socket the app then reads. */
    private BluetoothSocket pickPairedDevice(int menuItem) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Receiver");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        menu(menuItem);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        BluetoothGPSList list = Robolectric.buildActivity(BluetoothGPSList.class, pick).setup().get();
        assertEquals("Receiver\n00:11:22:33:44:55", list.getListAdapter().getItem(0));
        shadowOf(list.getListView()).performItemClick(0);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        AppHost.idle();
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private static void feed(BluetoothSocket socket, String... lines) throws IOException {
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        for (String line : lines) {
            out.write((line + "\r\n").getBytes("US-ASCII"));
        }
        out.flush();
    }

    /** Opens the WiFi AIS dialog from the menu, types the address and port and presses Connect. */
    private EditText wifiDialog(String ip, int port) {
        menu(R.id.action_gps_mode_ais_wifi);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText ipView = (EditText) dialog.findViewById(R.id.serverIp);
        ipView.setText(ip);
        ((EditText) dialog.findViewById(R.id.serverPort)).setText(String.valueOf(port));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return ipView;
    }

    private boolean vesselsArrived() {
        AisVesselModel v = service.aisMap.get(224000001);
        return service.aisMap.containsKey(224000009) && v != null && "SEA ONE".equals(v.vessel_name);
    }

    private void assertVessels() {
        AisVesselModel one = service.aisMap.get(224000001);
        assertEquals(36.51, one.latitude, 1e-6);
        assertEquals(-6.3, one.longitude, 1e-6);
        assertEquals(10.0, one.speed, 1e-9);
        assertEquals("EAB1", one.call_sign);
        assertEquals(50, one.to_bow.intValue());
        assertEquals(5.5, one.draught, 1e-9);
        AisVesselModel nine = service.aisMap.get(224000009);
        assertEquals(12.3, nine.speed, 1e-9);
        assertEquals(45.0, nine.course, 1e-9);
    }

    private List<String> loggedLines() {
        List<String> lines = new ArrayList<>();
        Cursor c = AppHost.app().getContentResolver().query(IbcProvider.AISRAW_URI, new String[]{"message"}, null, null, "_id");
        while (c.moveToNext()) lines.add(c.getString(0));
        c.close();
        return lines;
    }
}
