package ibc.mobile.aispilot.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.services.LocationService;
import ibc.mobile.aispilot.utils.Constants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 14: AIS export from the menu. The logged lines of the chosen interval go to a .ais file and their
 * stamps to a .tim file; an interval without lines gives the error dialog; Play replays the export.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AisExportJobTest {

    // Own ship (!AIVDO, MMSI 100000001, 34.6 S 57 W, 10 kn, 90 deg) and a vessel 6 km east (MMSI 203000003, 10 kn, 270 deg).
    private static final String OWN = "!AIVDO,1,1,,A,11OGQ0@P1TKs4j1d<r@3Q?wp0000,0*5F";
    private static final String OTHER = "!AIVDM,1,1,,A,131V8hhP1TKsH01d<r@:S?wp0000,0*04";

    private ITripActivity activity;

    @Test
    public void exportWritesTheIntervalSharesAndPlaysIt() throws Exception {
        keepStorageRoot();
        new File(AppHost.app().getFilesDir(), "Nautic").mkdirs();
        activity = AppHost.startMain(new Intent(AppHost.app(), ITripActivity.class)).get();
        log("2024-05-01 10:00:05", OWN);
        log("2024-05-01 10:00:10", OTHER);
        log("2024-05-01 11:00:00", OTHER);

        // The dialog opens on the first logged minute; a day without lines gives the error dialog.
        AlertDialog dialog = openExport();
        assertEquals("01/05/2024", text(dialog, R.id.fromDateView));
        assertEquals("10:00", text(dialog, R.id.fromTimeView));
        activity.onAisExportDateSet(2024, 5, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment_error_dialog") != null);
        assertEquals(activity.getString(R.string.label_no_interval_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File ais = new File(Constants.AIS_FOLDER, "100000001_OWNBOAT_010520241000.ais");
        assertFalse(ais.exists());

        // Export & share on the logged day: the 30 minutes from 10:00 hold the first two lines.
        activity.onAisExportDateSet(2024, 5, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(OWN + "\r\n" + OTHER + "\r\n", FileUtils.readFileToString(ais, "UTF-8"));
        assertEquals("2024-05-01 10:00:05\r\n2024-05-01 10:00:10\r\n", FileUtils.readFileToString(
                new File(Constants.AIS_FOLDER, "100000001_OWNBOAT_010520241000.tim"), "UTF-8"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(ais.getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // Play: the simulator replays the export, with the own time taken from the .tim file.
        openExport().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        final LocationService service = ReflectionHelpers.getField(activity, "mService");
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AppHost.advance(200);
                return service.getAisMap().containsKey(203000003);
            }
        }, 15000));
        assertEquals(6, service.getGpsMode());
        assertEquals(-56.9344, service.getAisMap().get(203000003).longitude, 1e-6);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-01 10:00:05"), service.getDateTime());
    }

    /**
     * On a device the storage root stays put; Robolectric gives each test a new one, while Constants keeps
     * the first. The host's root (and FileProvider's roots, read once) are set back to the one in Constants.
     */
    private static void keepStorageRoot() {
        ShadowEnvironment.setExternalStorageDirectory(new File(Constants.APP_FOLDER).getParentFile().toPath());
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private void log(String stamp, String message) {
        ContentValues v = new ContentValues();
        v.put("stamp", stamp);
        v.put("message", message);
        v.put("mmsi", "100000001");
        v.put("vessel_name", "OWNBOAT");
        activity.getContentResolver().insert(IbcProvider.AISRAW_URI, v);
    }

    private AlertDialog openExport() {
        shadowOf(activity).clickMenuItem(R.id.action_ais_export);
        AppHost.idle();
        return (AlertDialog) ((AisExportDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_ais_export_dialog")).getDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
