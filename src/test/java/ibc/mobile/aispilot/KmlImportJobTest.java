/*
 * Checks a KMZ import end to end: the test writes a zip holding a text file in a folder and a
 * doc.kml, picks it through the KML menu and the FilePicker activity, feeds the picker's result
 * back to the main activity and accepts the import dialog. Once the loading bar is gone it reads
 * the provider: one waypoint from the named point, and one track with three track points from the
 * line. The order matters: main is paused while the picker runs and resumed only after its result
 * has been delivered, as Android would.
 */
package ibc.mobile.aispilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.utils.Constants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** Job 24: a KMZ picked from the KML menu is unpacked; its points become waypoints and its lines tracks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KmlImportJobTest {

    /**
     * KML coordinates are longitude,latitude[,altitude], so -8.4,43.37 is latitude 43.37,
     * longitude -8.4; the line's three coordinates differ by 0.01° north, then 0.01° west.
     */
    private static final String KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Folder>"
            + "<Placemark><name>Lighthouse</name><description>white flash</description>"
            + "<TimeStamp><when>2024-05-01T10:00:00Z</when></TimeStamp><Point><coordinates>-8.4,43.37,0</coordinates></Point></Placemark>"
            + "<Placemark><TimeStamp><when>2024-05-01T11:00:00Z</when></TimeStamp>"
            + "<LineString><coordinates>-8.4,43.37 -8.4,43.38 -8.41,43.38</coordinates></LineString></Placemark>"
            + "</Folder></Document></kml>";

    @Test
    public void kmzPointsBecomeWaypointsAndLinesBecomeTracks() throws Exception {
        // The test starts the main screen without the splash, so it makes the folder the splash's
        // init would have made.
        new File(AppHost.app().getFilesDir(), "Nautic").mkdirs(); // made by the splash's init (job 1)
        ActivityController<ITripActivity> main = AppHost.startMain(new Intent(AppHost.app(), ITripActivity.class));
        ITripActivity a = main.get();
        File kmz = new File(Environment.getExternalStorageDirectory(), "marks.kmz");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz));
        // The zip has no entry for files/, so unpacking must create the parent folder of
        // files/readme.txt itself.
        zip.putNextEntry(new ZipEntry("files/readme.txt"));   // a file in a folder that has no entry of its own
        zip.write("marks".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("doc.kml"));
        zip.write(KML.getBytes("UTF-8"));
        zip.close();

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_kml_points));
        Intent started = shadowOf(a).getNextStartedActivity();
        // Main is paused while the picker is in front, as it would be on a device.
        main.pause();
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, started).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.filePickerGrid);
        // Clicks every grid item equal to the KMZ's File, which here is one item.
        for (int i = 0; i < grid.getCount(); i++) {
            if (kmz.equals(grid.getItemAtPosition(i))) {
                grid.performItemClick(null, i, i);
            }
        }
        assertFalse(AppHost.isOpen(kmz)); // the picker's KML check left no handle on the file
        // The picker's result code and intent are delivered to main as the answer to the intent it
        // started.
        shadowOf(a).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        main.resume();
        AppHost.idle();
        DialogFragment options = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_import_kml_dialog");
        ((AlertDialog) options.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View loading = a.findViewById(R.id.loadingBar);
        // The loading bar turning GONE marks the import's end; waits up to 15 s of looper turns.
        assertTrue(AppHost.waitFor(() -> loading.getVisibility() == View.GONE, 15000));

        Cursor w = a.getContentResolver().query(IbcProvider.WAYPOINT_URI,
                new String[]{"name", "latitude", "longitude", "stamp", "notes"}, null, null, null);
        assertEquals(1, w.getCount());
        w.moveToFirst();
        assertEquals("Lighthouse", w.getString(0));
        assertEquals(43.37, w.getDouble(1), 1e-9);
        assertEquals(-8.4, w.getDouble(2), 1e-9);
        // The point's UTC "Z" time is stored as "yyyy-MM-dd HH:mm:ss" with the same clock time and
        // no zone.
        assertEquals("2024-05-01 10:00:00", w.getString(3));
        assertEquals("white flash", w.getString(4));
        w.close();
        Cursor t = a.getContentResolver().query(IbcProvider.TRACK_URI, new String[]{"_id", "name", "stamp_ini"}, null, null, null);
        assertEquals(1, t.getCount());
        t.moveToFirst();
        // The line's placemark has no name, so the track is named Track1.
        assertEquals("Track1", t.getString(1));
        assertEquals("2024-05-01 11:00:00", t.getString(2));
        // Ordered by _id so position 1 is the line's second coordinate.
        Cursor p = a.getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"latitude", "longitude", "span_length"},
                "track_id = ?", new String[]{t.getString(0)}, "_id");
        t.close();
        assertEquals(3, p.getCount());
        p.moveToPosition(1);
        assertEquals(43.38, p.getDouble(0), 1e-9);
        // span_length is the distance in metres from the first point: 0.01° of latitude × about
        // 111.2 km per degree ≈ 1112 m, checked to within 1 m.
        assertEquals(1112, p.getDouble(2), 1); // 0.01° of latitude
        p.close();
        // The doc.kml unpacked into the imports folder is gone once the import has ended.
        assertFalse(new File(Constants.IMPORTS_FOLDER, "doc.kml").exists());
    }
}
