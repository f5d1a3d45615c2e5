/*
 * Drives the main screen through a Robolectric host. It simulates one GPS location and checks that
 * the info box grid on the map, and the grid on the Info screen, show it as position, speed and
 * course. It also checks that a long-press drag in edit mode is saved as a new box order, and the
 * second test checks box height at a fractional density. Gestures are built by hand as
 * MotionEvents at the centre of a child view, and the host clock is advanced to turn a press into
 * a long press.
 */
package ibc.mobile.aispilot.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 19: the info boxes on the map and on the Info screen show the fix; a drag in edit mode is kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoBoxesJobTest {

    @Test
    public void gridsShowTheFixAndADragIsKept() throws Exception {
        // An empty Nautic folder is made in filesDir before the start, as in the other main-screen
        // tests, so the start finds it present.
        new File(AppHost.app().getFilesDir(), "Nautic").mkdirs();
        ITripActivity activity = AppHost.startMain(new Intent(AppHost.app(), ITripActivity.class)).get();
        View map = activity.getSupportFragmentManager().findFragmentByTag("fragment_map_tag").getView();
        // every box shows before the first fix
        ViewGroup grid = (ViewGroup) map.findViewById(R.id.dynamic_grid);
        // Six boxes are expected on the map grid even before any location arrives.
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 6, 10000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.5);
        fix.setLongitude(-8.25);
        fix.setSpeed(5f);
        fix.setBearing(123f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager hands this location to the app's registered GPS listeners.
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertShowsFix(map);

        // edit mode: a long press on the position box, then a drag onto the third box; done keeps the order
        View from = grid.getChildAt(0), to = grid.getChildAt(2);
        // One down time is shared by all three events so that they form a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(grid, down, MotionEvent.ACTION_DOWN, from);
        // Moving the clock on a second while the finger is down turns the press into a long press,
        // which opens edit mode.
        AppHost.advance(1000);
        touch(grid, down, MotionEvent.ACTION_MOVE, to);
        touch(grid, down, MotionEvent.ACTION_UP, to);
        // Closing the action mode ends edit mode, and only then is the new order expected in the
        // preference.
        activity.findViewById(R.id.action_mode_close_button).performClick();
        AppHost.idle();
        // The expected order is the earlier one with position moved from slot 0 to slot 2, so time
        // and speed each shift up one place.
        assertEquals("[\"time\",\"speed\",\"position\",\"course\",\"wptnext\",\"xtk\"]",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("informacion_set", null));

        // the Info screen (left drawer, second entry) shows the same fix
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // Position 1 in the drawer opens the Info screen, whose grid lives in a separate fragment
        // with its own tag.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        AppHost.idle();
        assertShowsFix(activity.getSupportFragmentManager().findFragmentByTag("fragment_grid_tag").getView());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void infoScreenBoxesScaleByAFractionalDensity() throws Exception {
        new File(AppHost.app().getFilesDir(), "Nautic").mkdirs();
        ITripActivity activity = AppHost.startMain(new Intent(AppHost.app(), ITripActivity.class)).get();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        AppHost.idle();
        View info = activity.getSupportFragmentManager().findFragmentByTag("fragment_grid_tag").getView();
        ViewGroup grid = (ViewGroup) info.findViewById(R.id.dynamic_grid);
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).getHeight() > 0, 10000));
        // a 320dp wide portrait screen has 80dp boxes: 120 pixels at density 1.5
        assertEquals(120, grid.getChildAt(0).getHeight());
    }

    private static void assertShowsFix(View screen) throws Exception {
        // The wait result is not asserted, so the asserts below report the actual text. A speed of
        // 5 m/s is 5 × 3600 / 1852 ≈ 9.72 knots, shown as 9.7.
        AppHost.waitFor(() -> "9.7".equals(text(screen, R.id.txtSpeedView)), 10000);
        // 43.5° is 43° plus 0.5 × 60 = 30 minutes, north since it is positive; -8.25 likewise
        // gives 8° 15' west.
        assertEquals("43°30.000'N", text(screen, R.id.latitudeView));
        assertEquals("8°15.000'W", text(screen, R.id.longitudeView));
        assertEquals("9.7", text(screen, R.id.txtSpeedView));
        assertEquals("123", text(screen, R.id.courseView));
    }

    private static String text(View screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        // Null means the screen has no view with that id, which makes the string asserts fail with
        // a clear message.
        return view == null ? null : view.getText().toString();
    }

    /**
     * The coordinates are the centre of the target child in the grid's own coordinates, since
     * getLeft and getTop are relative to the parent.
     */
    private static void touch(View grid, long down, int action, View at) {
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0));
    }
}
