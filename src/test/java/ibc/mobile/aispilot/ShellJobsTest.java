/*
 * Drives the main screen the way a user would, starting each test from the splash through
 * StartJobTest.startFromSplash. The drawer tests click list rows and read the fragment left in
 * R.id.container. The toggle test clicks the right drawer's buttons and reads the activity's
 * flags, views and SharedPreferences. The settings test changes the unit in SettingsActivity and
 * reopens the track list to see it. The share test shows that the dialog opens only on the first
 * start and what its positive button stores. Each helper that clicks also idles the main looper,
 * so fragment transactions and posted work have run before the next check.
 */
package ibc.mobile.aispilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import ibc.mobile.aispilot.database.IbcProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3, 4 and 5: the drawers and their toggles, the settings screen, the share-position dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellJobsTest {

    /**
     * Drawer tags are fragment_<name>_tag for each row, in row order.
     */
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        ITripActivity main = startMain();
        ListView left = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        String[] leftTags = {"map", "grid", "ais", "routing", "base_map"};
        // Opened from the last row back to the first, so the map row, whose screen is shown at
        // start, is checked after another screen has replaced it.
        for (int i = 4; i >= 0; i--) {
            assertEquals("fragment_" + leftTags[i] + "_tag", openItem(main, left, i).getTag());
        }
        // The left drawer's list is the navigation fragment's own view; the right one is found by
        // id.
        ListView right = (ListView) main.findViewById(R.id.rightDrawerList);
        String[] rightTags = {"track_list", "waypoint_list", "route_list"};
        for (int i = 0; i < 3; i++) {
            assertEquals("fragment_" + rightTags[i] + "_tag", openItem(main, right, i).getTag());
        }
    }

    @Test
    public void rightDrawerTogglesFlipWhatTheMapReads() throws Exception {
        ITripActivity main = startMain();
        // The rotating layout is absent at start and appears only while north-fixed is on.
        assertNull(main.findViewById(R.id.rotateView));
        click(main, R.id.northFixedButton);
        assertTrue(main.isNorthFixed());
        assertNotNull(main.findViewById(R.id.rotateView));   // the map is rebuilt in its rotating layout
        // Screen offset on also hides the xtk bar, which its own button shows again.
        click(main, R.id.screenOffsetButton);
        assertTrue(main.isScreenOffset());
        assertEquals(View.GONE, main.findViewById(R.id.xtkBar).getVisibility());
        click(main, R.id.xtkBarButton);
        assertEquals(View.VISIBLE, main.findViewById(R.id.xtkBar).getVisibility());
        click(main, R.id.trueMotionButton);
        click(main, R.id.ringsButton);
        assertTrue(main.isTrueMotionEnabled() && main.isRingsEnabled());
        // Kept to prove invert replaces the map fragment with a new instance instead of redrawing
        // it.
        Fragment map = main.getSupportFragmentManager().findFragmentById(R.id.container);
        click(main, R.id.invertButton);
        // Invert is stored in the "dayNightSetting" preferences under "invert".
        assertTrue(main.getSharedPreferences("dayNightSetting", 0).getBoolean("invert", false));
        assertNotSame(map, main.getSupportFragmentManager().findFragmentById(R.id.container));
        click(main, R.id.invertButton);
        click(main, R.id.northFixedButton);
        assertFalse(main.isInvertEnabled() || main.isNorthFixed());
        // Both toggles back off return the plain map layout without the rotating view.
        assertNull(main.findViewById(R.id.rotateView));

        click(main, R.id.brightnessButton);
        Dialog brightness = ShadowDialog.getLatestDialog();
        assertTrue(brightness.isShowing());
        ((SeekBar) brightness.findViewById(R.id.brightnessControl)).setProgress(45);
        assertEquals(0.45f, main.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(0.45f, main.getSharedPreferences("brightnessSetting", 0).getFloat("brightnessValue", 0), 1e-6);
        // 3000 ms on the looper's clock is enough for the brightness dialog to close itself.
        AppHost.advance(3000);
        assertFalse(brightness.isShowing());
    }

    @Test
    public void measureUnitSetInSettingsIsTheOneTheTrackListShows() throws Exception {
        // One track whose single point has a span_length of 5000 m, so the list shows its length:
        // 5000 / 1852 ≈ 2.7 nm, or 5.0 km.
        Uri track = AppHost.app().getContentResolver().insert(IbcProvider.TRACK_URI,
                values("name", "Bay", "stamp_ini", "2024-05-01 10:00:00", "stamp_end", "2024-05-01 11:00:00", "showing", 1));
        AppHost.app().getContentResolver().insert(IbcProvider.TRACKPOINT_URI, values("stamp", "2024-05-01 11:00:00",
                "latitude", 43.0, "longitude", -8.0, "speed", 5.0, "span_length", 5000.0, "track_id", track.getLastPathSegment()));
        ITripActivity main = startMain();
        ListView right = (ListView) main.findViewById(R.id.rightDrawerList);
        assertEquals("2.7nm", trackLength(openItem(main, right, 0)));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppHost.idle();
        ListView list = settings.getListView();
        ListPreference unit = (ListPreference) settings.findPreference("measureUnit");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the measureUnit preference; clicking its row opens
            // the unit list dialog.
            if (list.getAdapter().getItem(i) == unit) list.performItemClick(null, i, i);
        }
        AppHost.idle();
        // Item 1 is km/h and kilometres.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // "km/h, kilometres"
        AppHost.idle();
        // The track list is opened again, so a new fragment reads the stored unit.
        assertEquals("5.0km", trackLength(openItem(main, right, 0)));
    }

    @Test
    public void sharePositionDialogOpensOnFirstStartOnlyAndStoresTheName() throws Exception {
        // The first start opens the share dialog; it is kept open while a second start is made.
        DialogFragment dialog = shareDialog(startMain());
        assertTrue(dialog.getDialog().isShowing());
        ITripActivity second = startMain();
        // The second start sees no dialog, since the first start's flag is already stored.
        assertNull(shareDialog(second));   // the first start's flag is stored before its dialog closes

        SharedPreferences shared = acceptShareDialog(dialog, "Nautilus");   // as LocationService reads them
        assertEquals("Nautilus", shared.getString("shareName", ""));
        assertTrue(shared.getBoolean("sharePos", false));
        second.openSharePosDialog();
        AppHost.idle();
        // An empty name gets a generated one, checked only to be NN followed by four digits.
        assertTrue(acceptShareDialog(shareDialog(second), "").getString("shareName", "").matches("NN\\d{4}"));
    }

    private static ITripActivity startMain() throws Exception {
        return StartJobTest.startFromSplash();
    }

    /**
     * The row is clicked with a null view; after the idle the replacing fragment's transaction has
     * run, so the container holds the new screen.
     */
    private static Fragment openItem(ITripActivity main, ListView drawer, int position) {
        drawer.performItemClick(null, position, position);
        AppHost.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void click(ITripActivity main, int id) {
        main.findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * The rows appear only after the looper has run, so this waits up to 5 s for the first one;
     * with one track, row 0 is that track.
     */
    private static String trackLength(Fragment tracks) throws Exception {
        final ListView list = (ListView) tracks.getView().findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getChildCount() > 0, 5000);
        return ((TextView) list.getChildAt(0).findViewById(R.id.lengthView)).getText().toString();
    }

    /**
     * Null when no fragment has that tag, which is what a start without the dialog gives.
     */
    private static DialogFragment shareDialog(ITripActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ITripActivity.SHARE_POS_DIALOG_TAG);
    }

    /**
     * Types the name, presses the positive button and idles so the preferences are written before
     * they are read from "sharePosSetting".
     */
    private static SharedPreferences acceptShareDialog(DialogFragment dialog, String name) {
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((TextView) alert.findViewById(R.id.sharedNameView)).setText(name);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return AppHost.app().getSharedPreferences("sharePosSetting", 0);
    }

    /**
     * Arguments alternate key, value; every value is stored as its String, so 5000.0 becomes
     * "5000.0" and 1 becomes "1", and an odd count throws at the last key.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }
}
