/*
 * Drives the route features end to end on a Robolectric main screen: a GPX text is written to
 * external storage, picked through FilePicker and imported, then checked in the route list, the
 * navigation dialog, renaming and deleting, and in the routing list shown during guidance. Results
 * are read back from adapter rows, the provider's route and routepoint tables and the bound
 * LocationService. The helpers come from TrackJobsTest: they start the activity, bind the service,
 * open a right drawer list and wait for its row count, and feed simulated GPS fixes. Each call to
 * pick must follow the menu action or dialog click that starts the picker, because pick takes the
 * next activity the app started.
 */
package ibc.mobile.aispilot.fragments;

import static ibc.mobile.aispilot.fragments.TrackJobsTest.WAIT;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.contextItem;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.count;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.fix;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.openList;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.press;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.row;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.rows;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.FilePicker;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.NavigationDrawerFragment;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.adapters.RouteListAdapter;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.dialogs.NoticeDialogFragment;
import ibc.mobile.aispilot.routing.RoutingPoint;
import ibc.mobile.aispilot.services.LocationService;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs 22 (GPX import, route list, navigation dialog) and 23 (route guidance, routing list). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteJobsTest {

    /** Alpha runs north along 20°W in legs of 0.005° (556 m); Beta has two points. */
    private static final String GPX = "<gpx><rte><name>Alpha</name>"
            + "<rtept lat=\"10.0\" lon=\"-20.0\"><name>A1</name></rtept><rtept lat=\"10.005\" lon=\"-20.0\"><name>A2</name></rtept>"
            + "<rtept lat=\"10.01\" lon=\"-20.0\"><name>A3</name></rtept><rtept lat=\"10.015\" lon=\"-20.0\"><name>A4</name></rtept></rte>"
            + "<rte><name>Beta</name><rtept lat=\"11.0\" lon=\"-20.0\"><name>B1</name></rtept>"
            + "<rtept lat=\"11.01\" lon=\"-20.0\"><name>B2</name></rtept></rte></gpx>";
    /**
     * Tag of the list fragment that right drawer item 2 opens.
     */
    private static final String ROUTES = "fragment_route_list_tag";

    @Test
    public void gpxRoutesAreListedNavigatedForwardAndReverseRenamedAndDeleted() throws Exception {
        // No @Before here, so each test builds its own main screen and service binding.
        ITripActivity a = TrackJobsTest.start();
        LocationService service = TrackJobsTest.service(a);
        ContentValues old = new ContentValues(); // an earlier route: the imported ones get ids over 127
        old.put("_id", 199);
        old.put("name", "Old");
        a.getContentResolver().insert(IbcProvider.ROUTE_URI, old);
        // The GPX menu action starts the file picker that pick then completes.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_gpx));
        pick(a, GPX);
        // With Old at id 199, the import yields three routes: Alpha becomes 200 and Beta 201, the
        // ids used in the calls below.
        boolean stored = AppHost.waitFor(() -> rows(a, IbcProvider.ROUTE_URI) == 3, WAIT);
        assertTrue("routes stored: " + rows(a, IbcProvider.ROUTE_URI), stored);

        // Three rows: Beta (201) sits at position 0 and Alpha (200) at position 1, as the
        // positions and ids passed below show.
        ListFragment list = openList(a, 2, ROUTES, 3);
        View alpha = row(list, 1);
        assertEquals("Alpha", text(alpha, R.id.nameView));
        assertEquals("4", text(alpha, R.id.pointsView));
        // The length sums the legs: 0.005° of latitude is about 556 m, so three legs give 3 × 556
        // = 1668 m.
        assertEquals("1668m", text(alpha, R.id.lengthView));
        // Ordering by _id returns Alpha's points in file order, so A4, its last rtept, comes last.
        Cursor points = a.getContentResolver().query(IbcProvider.ROUTEPOINT_URI, new String[]{"name", "latitude"},
                "route_id = ?", new String[]{"200"}, "_id");
        assertEquals(4, points.getCount());
        points.moveToLast();
        assertEquals("A4", points.getString(0));
        assertEquals(10.015, points.getDouble(1), 1e-9);
        points.close();

        // iniNavView starts Alpha forward; a route start gives routing type 0, against 1 for a
        // single waypoint in WayPointJobsTest.
        navigate(a, list, 1, 200, R.id.iniNavView);
        assertEquals(0, (int) service.getRoutingType());
        assertEquals(Arrays.asList("A1", "A2", "A3", "A4"), names(service));
        // The list left for the map has released its binding to LocationService.
        assertFalse(TrackJobsTest.bound(RouteListAdapter.class));
        // Reopening the list builds fresh rows, so the nav icon reflects the navigation now
        // running.
        list = openList(a, 2, ROUTES, 3);
        ImageView nav = (ImageView) row(list, 1).findViewById(R.id.navView);
        assertEquals(R.drawable.nav_icon_activated, shadowOf(nav.getDrawable()).getCreatedFromResId());
        // Clicking the route being navigated opens the dialog with its start option hidden, so
        // endNavView is the way to stop guidance.
        list.onListItemClick(list.getListView(), null, 1, 200);
        AppHost.idle();
        View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_navigation_dialog")).getView();
        assertEquals(View.GONE, dialog.findViewById(R.id.iniNavView).getVisibility());
        dialog.findViewById(R.id.endNavView).performClick();
        assertFalse(service.isRouting());

        // iniNavDescView starts Beta in reverse, so the routing list runs from its last point B2
        // back to B1.
        navigate(a, list, 0, 201, R.id.iniNavDescView);
        assertEquals(Arrays.asList("B2", "B1"), names(service));

        list = openList(a, 2, ROUTES, 3);
        // contextItem carries row id 201 as the menu info; the fragment uses it to pick the route
        // to rename.
        list.onContextItemSelected(contextItem(R.id.action_route_change_name, 201));
        AppHost.idle();
        ((EditText) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_rename_route_dialog"))
                .getDialog().findViewById(R.id.nameView)).setText("Beta bay");
        press(a, "fragment_rename_route_dialog", DialogInterface.BUTTON_POSITIVE);
        // An effectively final copy of list for the lambda, because list is reassigned in this
        // method.
        ListFragment shown = list;
        assertTrue(AppHost.waitFor(() -> text(row(shown, 0), R.id.nameView).equals("Beta bay"), WAIT));
        // Deleting Alpha also removes its four points; Beta's two remain.
        list.onContextItemSelected(contextItem(R.id.action_route_delete, 200));
        assertTrue(AppHost.waitFor(count(list, 2), WAIT));
        assertEquals(2, rows(a, IbcProvider.ROUTEPOINT_URI));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_route_remove_all));
        assertTrue(AppHost.waitFor(count(list, 0), WAIT));
        assertEquals(0, rows(a, IbcProvider.ROUTEPOINT_URI));
    }

    @Test
    public void aFileThatIsNotGpxPickedFromTheEmptyRouteListStoresNoRoute() throws Exception {
        // Starts with no routes, so the route list opens with zero rows.
        ITripActivity a = TrackJobsTest.start();
        openList(a, 2, ROUTES, 0);
        // The empty route list shows a NoticeDialogFragment; this test relies on its positive
        // button to start the file picker that pick then reads, since no GPX menu action is used.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof NoticeDialogFragment) {
                ((AlertDialog) ((NoticeDialogFragment) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        AppHost.idle();
        // Plain text instead of GPX: once the import attempt ends, the route table is still empty.
        pick(a, "Alpha: 10N 20W, 10.005N 20W");
        assertEquals(0, rows(a, IbcProvider.ROUTE_URI));
    }

    @Test
    public void fixesAlongTheRouteAdvanceTheGoalGiveSignedXtkAndFillTheRoutingList() throws Exception {
        ITripActivity a = TrackJobsTest.start();
        LocationService service = TrackJobsTest.service(a);
        // Records the ROUTEINDEX of each goal-update broadcast; -1 would mark a broadcast without
        // that extra.
        List<Integer> goals = new ArrayList<>();
        a.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                goals.add(intent.getIntExtra(LocationService.ROUTEINDEX, -1));
            }
        }, new IntentFilter(LocationService.BROADCAST_GOAL_UPDATE));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_gpx));
        pick(a, GPX);
        // Without an earlier row, the imported routes take ids 1 and 2: Alpha is id 1 at position
        // 1, and Beta is id 2 at position 0.
        navigate(a, openList(a, 2, ROUTES, 2), 1, 1, R.id.iniNavView);

        // The XTK bar is read against 100: below it for a positive xtk and above it for a negative
        // one, as the asserts expect.
        SeekBar xtkBar = (SeekBar) a.findViewById(R.id.xtkBar);
        fix(a, 10.002, -20.0005); // west of leg A1-A2: past A1's line, so the goal is A2
        // 0.0005° of longitude at 10°N is about 111.3 km × cos 10° × 0.0005 ≈ 55 m, so it clears
        // the 50 m bound; west of a northbound leg gives a positive xtk.
        assertTrue(service.getGoalXtk() > 50 && xtkBar.getProgress() < 100);
        fix(a, 10.003, -19.9995); // east of the leg
        // The same offset to the east flips the sign, and the goal stays A2.
        assertTrue(service.getGoalXtk() < -50 && xtkBar.getProgress() > 100);
        assertEquals("A2", service.getGoalWpt());

        ((NavigationDrawerFragment) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).selectItem(3);
        AppHost.idle();
        // Item 3 of the left drawer is the routing list; with A2 as the goal it holds A2, A3 and
        // A4.
        ListFragment opened = (ListFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_routing_tag");
        assertTrue(AppHost.waitFor(count(opened, 3), WAIT)); // A2-A4 show on opening, before the next fix
        // before and after bracket the fix's time, which fix takes from System.currentTimeMillis,
        // so the ETA is accepted against either bound.
        long before = System.currentTimeMillis();
        fix(a, 10.007, -20.0); // on leg A2-A3: the goal is A3
        long after = System.currentTimeMillis();
        // Goal indexes are zero-based over A1..A4: 1 for A2 after the first fix and 2 for A3 now;
        // the fix east of the leg kept A2 and added no entry.
        assertEquals(Arrays.asList(1, 2), goals);
        ListFragment routing = (ListFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_routing_tag");
        // Passing A2 drops it, leaving A3 and A4.
        assertTrue(AppHost.waitFor(count(routing, 2), WAIT));
        View a3 = row(routing, 0);
        assertEquals("A3", text(a3, R.id.nameView));
        // Worked out: 0.003° is about 333.6 m and 5 kn is 9260 m/h, so 333.6 / 9260 × 3600 ≈ 129.7
        // s; the HH:MM:SS text is converted back to seconds and allowed 1.5 s for rounding.
        double ete = 333.6 / (5 * 1852) * 3600; // 0.003° of latitude at 5 knots, in seconds
        String[] hms = text(a3, R.id.eteView).split(":");
        long shown = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
        assertEquals(ete, shown, 1.5);
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm"); // the fix's time plus the ETE shown
        String eta = text(a3, R.id.etaView);
        // The minute may roll over between before and after, so either formatted time passes, with
        // the trailing h the view shows.
        assertTrue(eta, eta.equals(hm.format(new Date(before + shown * 1000)) + "h")
                || eta.equals(hm.format(new Date(after + shown * 1000)) + "h"));

        // Row 1 is A4; clicking its favourite box sets favourite = 1 on its routepoint row before
        // the query just below runs.
        row(routing, 1).findViewById(R.id.favCheckBox).performClick();
        Cursor fav = a.getContentResolver().query(IbcProvider.ROUTEPOINT_URI, new String[]{"name"}, "favourite = 1", null, null);
        fav.moveToFirst();
        assertEquals("A4", fav.getString(0));
        fav.close();
        // Switches only-favourites on from the routing list's own menu.
        routing.onOptionsItemSelected(new RoboMenuItem(R.id.action_only_fav));
        fix(a, 10.0075, -20.0); // the routing list reloads on the service's next update
        assertTrue(AppHost.waitFor(() -> routing.getListAdapter().getCount() == 1
                && text(row(routing, 0), R.id.nameView).equals("A4"), WAIT));

        // Starting another route from the dialog first stops the running navigation, which clears only-favourites
        navigate(a, openList(a, 2, ROUTES, 2), 0, 2, R.id.iniNavView);
        // Beta, id 2 at position 0, is now the route being followed.
        assertEquals(2, (int) service.getRouteId());
        assertFalse(service.isOnlyFav());
        // the route list has replaced the routing list, which released its binding of LocationService
        assertFalse(TrackJobsTest.bound(RoutingListFragment.class));
    }

    /** The file picker the app has started, with the GPX file picked; then waits for the import. */
    private static void pick(ITripActivity a, String gpx) throws Exception {
        // A fixed routes.gpx on external storage; the loop below looks for this File among the
        // picker's grid items.
        File file = new File(Environment.getExternalStorageDirectory(), "routes.gpx");
        FileUtils.writeStringToFile(file, gpx, "UTF-8");
        // The picker is built from the very intent the main activity started, so it receives the
        // same extras.
        Intent started = shadowOf(a).getNextStartedActivity();
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, started).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.filePickerGrid);
        // Only an item equal to the file is clicked; if none matches, no click happens.
        for (int i = 0; i < grid.getCount(); i++) {
            if (file.equals(grid.getItemAtPosition(i))) {
                grid.performItemClick(null, i, i);
            }
        }
        assertFalse(AppHost.isOpen(file)); // the picker's GPX check left no handle on the file
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Hands the picker's result to the main activity as a returning activity result, then
        // waits for loadingBar to hide as the sign the import has ended.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        View loading = a.findViewById(R.id.loadingBar);
        assertTrue(AppHost.waitFor(() -> loading.getVisibility() == View.GONE, WAIT));
    }

    /** Clicks a route of the list and the given start option of the navigation dialog. */
    private static void navigate(ITripActivity a, ListFragment list, int position, long id, int option) {
        // position and id reach onListItemClick as a real click would pass them, which opens
        // fragment_navigation_dialog.
        list.onListItemClick(list.getListView(), null, position, id);
        AppHost.idle();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_navigation_dialog"))
                .getView().findViewById(option).performClick();
        // Each idle lets posted fragment transactions and dialog work run before the next step
        // reads state.
        AppHost.idle();
    }

    /**
     * The names of the service's routing points in its current order, used to compare forward and
     * reverse starts.
     */
    private static List<String> names(LocationService service) {
        List<String> names = new ArrayList<>();
        for (RoutingPoint p : service.getRoutingList()) {
            names.add(p.name);
        }
        return names;
    }
}
