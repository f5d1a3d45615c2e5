package ibc.mobile.aispilot.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.SeekBar;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.FilePicker;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** Job 11: the AIS simulator (mode 6) replays a .ais file picked in FilePicker; play, pause and seek on the map's bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AisSimulatorJobTest {

    /** Line n reports vessel 22400000n, and only that line does. */
    private static final String[] LINES = {
            "!AIVDM,1,1,,A,13EWp0@P1TOS:C0Dq2D3Q2l00000,0*19",
            "!AIVDM,1,1,,A,13EWp0PP1TOS:C0DqIh3Q2l00000,0*5E",
            "!AIVDM,1,1,,A,13EWp0hP1TOS:C0Dqi<3Q2l00000,0*12",
            "!AIVDM,1,1,,A,13EWp10P1TOS:C0Dr8`3Q2l00000,0*45",
            "!AIVDM,1,1,,A,13EWp1@P1TOS:C0DrP43Q2l00000,0*09",
            "!AIVDM,1,1,,A,13EWp1PP1TOS:C0DroP3Q2l00000,0*42"};

    private ITripActivity activity;
    private LocationService service;
    private SeekBar bar;

    /** Main screen, menu "AIS simulator", the file picked in FilePicker; replay runs until line 1 is shown. */
    @Before
    public void pickFile() throws Exception {
        new File(AppHost.app().getFilesDir(), "Nautic").mkdirs();
        File file = new File(Environment.getExternalStorageDirectory(), "harbour.ais");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(LINES));
        activity = AppHost.startMain(new Intent(AppHost.app(), ITripActivity.class)).get();
        service = ReflectionHelpers.getField(activity, "mService");
        bar = (SeekBar) activity.findViewById(R.id.playSeekBar);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_gps_mode_aissim));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, pick).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.filePickerGrid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (file.equals(grid.getItemAtPosition(i))) grid.performItemClick(null, i, i);
        }
        assertFalse(AppHost.isOpen(file)); // the picker's AIS check left no handle on the file
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertTrue(AppHost.waitFor(() -> bar.getMax() == LINES.length && bar.getProgress() == 1, 5000));
        assertEquals(LocationService.GPS_MODE_AISSIM, service.getGpsMode());
    }

    /** Back to internal GPS, so no reader of this test outlives it. */
    @After
    public void backToInternalGps() {
        service.startGpsModeGpsInt();
    }

    @Test
    public void replaysPausesAndSeeks() throws Exception {
        AppHost.advance(200);
        assertTrue(AppHost.waitFor(() -> bar.getProgress() == 2, 5000));
        assertEquals(vessels(1, 2), service.aisMap.keySet());

        activity.findViewById(R.id.aisPlayImageView).performClick(); // pause
        AppHost.advance(1000);
        Thread.sleep(300);
        AppHost.idle();
        assertEquals(2, bar.getProgress());

        // Seek to line 4: lines 1-3 are read ahead, line 4 is replayed (issue 8 item 9)
        bar.setProgress(4);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(AppHost.waitFor(() -> bar.getProgress() == 4, 5000));
        assertEquals(vessels(1, 2, 3, 4), service.aisMap.keySet());
    }

    /** Issue 8 item 10: the user leaves the simulator while a line is being replayed. */
    @Test
    public void stopWhileReplayingDoesNotThrow() throws Exception {
        Object sim = ReflectionHelpers.getField(service, "aisSimulatorManager");
        Thread stopper = new Thread(() -> service.startGpsModeGpsInt());
        synchronized (sim) { // holds the stop at AisSimulatorManager.stopRunning
            Thread replay;
            synchronized (service.aisMap) { // holds the next line in LocationService.updatePosition
                AppHost.advance(200);
                replay = waitAt("SimHandlerThread", "updatePosition");
                stopper.start();
                waitAt(stopper.getName(), "stopRunning");
            }
            Thread t = replay;
            assertTrue(AppHost.waitFor(() -> t.getState() == Thread.State.TIMED_WAITING
                    || t.getState() == Thread.State.WAITING || !t.isAlive(), 5000));
            assertTrue("the replay thread threw", replay.isAlive());
        }
        stopper.join(5000);
        assertEquals(LocationService.GPS_MODE_GPSINT, service.getGpsMode());
    }

    /** Issue 25 find 33: the user leaves the simulator while a seek still reads the lines before its offset. */
    @Test
    public void leaveWhileSeekReadsAheadDoesNotThrow() throws Exception {
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            Thread readAhead;
            synchronized (ReflectionHelpers.<Object>getField(service, "lock")) { // holds the read-ahead at the own position
                bar.setProgress(4);
                shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                readAhead = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "aisSimulatorManager"), "hThread");
                Thread t = readAhead;
                assertTrue(AppHost.waitFor(() -> t.getState() == Thread.State.BLOCKED, 5000));
                service.startGpsModeGpsInt();
            }
            readAhead.join(5000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), uncaught);
    }

    private static HashSet<Integer> vessels(int... lines) {
        HashSet<Integer> mmsis = new HashSet<>();
        for (int n : lines) mmsis.add(224000000 + n);
        return mmsis;
    }

    /** Waits until the named thread is blocked in the named method, and returns it. */
    private static Thread waitAt(String name, String method) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                StackTraceElement[] stack = t.getStackTrace();
                if (t.getName().equals(name) && t.getState() == Thread.State.BLOCKED
                        && stack.length > 0 && stack[0].getMethodName().equals(method)) return t;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " never reached " + method);
    }
}
