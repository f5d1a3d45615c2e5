/*
 * Holds the track-recording tests and the static helpers that the route and waypoint tests import.
 * The helpers drive the app through its real entry points (drawer selections, menu items, dialog
 * buttons, GPS fixes delivered through the shadow LocationManager and a real service binding).
 * They read results back from freshly built adapter rows, provider row counts, bound connections
 * and started intents. Most of them run AppHost.idle around the action so posted work has finished
 * before the caller asserts, and waits for background loads poll a condition for up to WAIT ms.
 */
package ibc.mobile.aispilot.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.RightDrawerFragment;
import ibc.mobile.aispilot.adapters.TrackListAdapter;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.services.LocationService;
import ibc.mobile.aispilot.utils.Constants;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** Job 20: track recording from GPS fixes and the track list (right drawer item 0). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackJobsTest {

    /** Bound of each wait for background work (loaders, tasks), in milliseconds. */
    static final long WAIT = 60000;

    /**
     * The main screen and bound service each test uses, set by startMain before every test.
     */
    private ITripActivity a;
    private LocationService service;

    @Before
    public void startMain() throws Exception {
        a = start();
        service = service(a);
    }

    @Test
    public void recordsFixesIntoATrackThatTheListShowsRenamesSharesAndDeletes() throws Exception {
        // This fix comes before recording starts and is not stored, so the track ends up with the
        // two later points.
        fix(a, 10.0, -20.0);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_rec_track));
        // The id is read while recording, because after the stop getTrackId returns null.
        final int id = service.getTrackId();
        fix(a, 10.001, -20.0);
        fix(a, 10.002, -20.0);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_rec_track));
        assertNull(service.getTrackId());
        press(a, "fragment_track_recorded_dialog", DialogInterface.BUTTON_NEGATIVE);
        Cursor points = a.getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"latitude", "longitude"},
                "track_id = ?", new String[]{"" + id}, "_id");
        assertEquals(2, points.getCount());
        points.moveToLast();
        assertEquals(10.002, points.getDouble(0), 1e-9);
        points.close();

        // Right drawer item 0 is the track list.
        final ListFragment list = openList(a, 0, "fragment_track_list_tag", 1);
        View row = row(list, 0);
        assertEquals("Track " + id, text(row, R.id.nameView));
        assertEquals("2", text(row, R.id.pointsView));
        // One span of 0.001° of latitude is about 111 m, and the average speed is the 5 kn that
        // every fix reports.
        assertEquals("111m", text(row, R.id.lengthView));
        assertEquals("5.0kn", text(row, R.id.avgSpeedView));

        // contextItem passes the track id as the menu info's row id.
        list.onContextItemSelected(contextItem(R.id.action_track_change_name, id));
        AppHost.idle();
        DialogFragment rename = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_rename_track_dialog");
        ((EditText) rename.getDialog().findViewById(R.id.nameView)).setText("Harbour loop");
        press(a, "fragment_rename_track_dialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> text(row(list, 0), R.id.nameView).equals("Harbour loop"), WAIT));

        list.onContextItemSelected(contextItem(R.id.action_track_share, id));
        String kml = sharedKml(a);
        // KML coordinates are written longitude,latitude with a space between points, so the two
        // recorded points read -20.0,10.001 -20.0,10.002.
        assertTrue(kml, kml.contains("Harbour loop") && kml.contains("-20.0,10.001 -20.0,10.002"));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_track_remove_all));
        assertTrue(AppHost.waitFor(count(list, 0), WAIT));
        assertEquals(0, rows(a, IbcProvider.TRACKPOINT_URI));
        // The list left for another one has released its binding to LocationService.
        openList(a, 1, "fragment_waypoint_list_tag", 0);
        assertFalse(bound(TrackListAdapter.class));
    }

    @Test
    public void listShowsExactDurationAndRefusesToDeleteTheTrackBeingRecorded() throws Exception {
        ContentValues track = new ContentValues(); // an earlier track: the recorded one gets an id over 127
        track.put("_id", 199);
        track.put("name", "Old");
        track.put("stamp_ini", "2024-05-01 10:00:00");
        track.put("showing", 0);
        a.getContentResolver().insert(IbcProvider.TRACK_URI, track);
        // Two points of the old track with spans 0 and 1000 and speeds 4 and 6: the list should
        // show their sum, 1000 m, and their mean, 5.0 kn.
        insertPoint(199, "2024-05-01 10:30:00", 0, 4);
        insertPoint(199, "2024-05-01 11:01:01", 1000, 6);
        fix(a, 10.0, -20.0);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_rec_track));
        final int id = service.getTrackId();
        // 199 is the highest existing id, so the recorded track takes 200.
        assertEquals(200, id);

        ListFragment list = openList(a, 0, "fragment_track_list_tag", 2);
        View old = row(list, 1);
        // 01:01:01 matches the time from stamp_ini at 10:00:00 to the last point at 11:01:01;
        // counting from the first point would give 00:31:01.
        assertEquals("01:01:01", text(old, R.id.durationView));
        assertEquals("1000m", text(old, R.id.lengthView));
        assertEquals("5.0kn", text(old, R.id.avgSpeedView));
        // The recording track, id 200, sorts at position 0, drawn in red with its snap control
        // hidden.
        View recording = row(list, 0);
        assertEquals(Color.RED, ((TextView) recording.findViewById(R.id.nameView)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, recording.findViewById(R.id.snapView).getVisibility());

        // While the track records, delete only opens a refusal dialog and both tracks stay.
        list.onContextItemSelected(contextItem(R.id.action_track_delete, id));
        AppHost.idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("fragment_track_recording_delete_dialog"));
        assertEquals(2, rows(a, IbcProvider.TRACK_URI));

        // Stopping the recording lets the same delete go through.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_rec_track));
        list.onContextItemSelected(contextItem(R.id.action_track_delete, id));
        assertTrue(AppHost.waitFor(count(list, 1), WAIT));
        assertEquals(1, rows(a, IbcProvider.TRACK_URI));

        // a rotation recreates the list's view on the new activity: the list still has one receiver
        a.recreate();
        AppHost.idle();
        // The same fragment instance now belongs to the new activity; exactly one location_update
        // receiver enclosed by TrackListFragment means recreating its view did not leave a second
        // one registered.
        assertTrue(list.getActivity() != a && list.getView() != null);
        assertEquals(1, shadowOf(AppHost.app()).getReceiversForIntent(new Intent("location_update")).stream()
                .filter(r -> r.getClass().getEnclosingClass() == TrackListFragment.class).count());
    }

    /** The main screen as the app starts it, after the splash's init has made filesDir/Nautic (job 1). */
    static ITripActivity start() throws Exception {
        // The Nautic folder must exist before the main activity starts.
        new File(AppHost.app().getFilesDir(), "Nautic").mkdirs();
        return AppHost.startMain(new Intent(AppHost.app(), ITripActivity.class)).get();
    }

    /** LocationService, bound as the app's fragments bind it. */
    static LocationService service(ITripActivity a) {
        // A one-slot array lets the anonymous connection hand the service out, since the locals it
        // captures must be effectively final.
        LocationService[] s = new LocationService[1];
        a.bindService(new Intent(a, LocationService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) {
                s[0] = ((LocationService.LocalBinder) b).getService();
            }

            public void onServiceDisconnected(ComponentName n) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs during this idle; s[0] is read only afterwards.
        AppHost.idle();
        return s[0];
    }

    /** Whether a service connection made by the given class (a list's adapter) is still bound. */
    static boolean bound(Class<?> owner) {
        for (ServiceConnection c : shadowOf(AppHost.app()).getBoundServiceConnections()) {
            // An anonymous connection reports the class it was declared in as its enclosing class,
            // so this matches connections created inside owner, such as an adapter's.
            if (c.getClass().getEnclosingClass() == owner) {
                return true;
            }
        }
        return false;
    }

    /** A GPS fix of 5 knots from the device, two seconds after the last one. */
    static void fix(ITripActivity a, double lat, double lon) {
        // Advancing the clock first puts two seconds between fixes, so each one is newer than the
        // last.
        AppHost.advance(2000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Location.setSpeed takes m/s: 5 × 1852 / 3600 ≈ 2.572 m/s.
        l.setSpeed(5 * 1852 / 3600f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the app's registered location listeners; the idle lets
        // the work they post finish.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        AppHost.idle();
    }

    /**
     * Every point sits at the same position, so the 1000 m length the test expects matches the
     * span_length values and not any distance between positions.
     */
    private void insertPoint(int track, String stamp, double span, double speed) {
        ContentValues v = new ContentValues();
        v.put("track_id", track);
        v.put("stamp", stamp);
        v.put("latitude", 10.0);
        v.put("longitude", -20.0);
        v.put("span_length", span);
        v.put("speed", speed);
        a.getContentResolver().insert(IbcProvider.TRACKPOINT_URI, v);
    }

    /**
     * item is the right drawer position and count the row count to wait for; the assert fails if
     * the list does not reach it within WAIT.
     */
    static ListFragment openList(ITripActivity a, int item, String tag, int count) throws Exception {
        ((RightDrawerFragment) a.getSupportFragmentManager().findFragmentById(R.id.right_drawer)).selectItem(item);
        AppHost.idle();
        ListFragment list = (ListFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(AppHost.waitFor(count(list, count), WAIT));
        return list;
    }

    /**
     * Idles first so that a dialog shown by a posted transaction exists, then again so the click's
     * work completes; the dialog must be an android.app.AlertDialog.
     */
    static void press(ITripActivity a, String tag, int button) {
        AppHost.idle();
        FragmentManager fm = a.getSupportFragmentManager();
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog()).getButton(button).performClick();
        AppHost.idle();
    }

    /**
     * Counts the rows of any provider table through its _id column alone.
     */
    static int rows(ITripActivity a, Uri uri) {
        Cursor c = a.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * The fragments read the row from the context menu info; only the row id is meaningful here,
     * with a null view and position 0.
     */
    static MenuItem contextItem(int id, long rowId) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    /**
     * Builds a new row view with no recycled view, so it reflects the adapter's current data.
     */
    static View row(ListFragment list, int position) {
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A condition for AppHost.waitFor that holds once the adapter has exactly n rows.
     */
    static Callable<Boolean> count(ListFragment list, int n) {
        return () -> list.getListAdapter().getCount() == n;
    }

    /** Waits for the share intent and returns the KML inside the KMZ it attaches. */
    static String sharedKml(ITripActivity a) throws Exception {
        Intent[] sent = new Intent[1];
        // Polls until an activity start is queued; the assignment inside the lambda keeps that
        // intent for the checks below.
        assertTrue(AppHost.waitFor(() -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null, WAIT));
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        Uri kmz = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        // The KMZ is opened in Constants.KML_FOLDER under the stream Uri's last path segment, its
        // file name.
        ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(Constants.KML_FOLDER, kmz.getLastPathSegment())));
        // The first entry must be the .kml; IOUtils then reads only that entry's bytes.
        assertTrue(zip.getNextEntry().getName().endsWith(".kml"));
        String kml = IOUtils.toString(zip, "UTF-8");
        zip.close();
        return kml;
    }
}
