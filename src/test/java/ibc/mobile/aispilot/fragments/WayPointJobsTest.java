/*
 * Exercises the waypoint list: two waypoints are inserted straight into the provider after a first
 * GPS fix. The list's rows, the marker dialog's edit, save and navigate buttons, the list's own
 * navigation dialog, sharing as KML and deleting are then checked against LocationService and the
 * provider. edit opens the marker dialog for one id, and onlyFavourites switches the routing
 * list's only-favourites mode on, so each later navigation start can be seen clearing it.
 */
package ibc.mobile.aispilot.fragments;

import static ibc.mobile.aispilot.fragments.TrackJobsTest.WAIT;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.contextItem;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.count;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.openList;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.row;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.sharedKml;
import static ibc.mobile.aispilot.fragments.TrackJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.NavigationDrawerFragment;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.adapters.WayPointListAdapter;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.services.LocationService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.xml.sax.InputSource;

/** Job 21: the waypoint list (right drawer item 1): show, edit, navigate to, share, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WayPointJobsTest {

    /**
     * Tag of the list that right drawer item 1 opens.
     */
    private static final String WAYPOINTS = "fragment_waypoint_list_tag";

    @Test
    public void listEditsNavigatesToSharesAndDeletesWaypoints() throws Exception {
        ITripActivity a = TrackJobsTest.start();
        LocationService service = TrackJobsTest.service(a);
        TrackJobsTest.fix(a, 43.0, -8.0);
        // Ids 200 and 201 are set explicitly so the context items and navigation checks can name
        // them.
        insert(a, 200, "Buoy", 43.5, -8.25);
        insert(a, 201, "Pier", 43.6, -8.2);

        // Pier (201) is row 0 and Buoy (200) is row 1.
        ListFragment list = openList(a, 1, WAYPOINTS, 2);
        View buoy = row(list, 1);
        assertEquals("Buoy", text(buoy, R.id.nameView));
        // 43.5° is 43° plus 0.5 × 60 = 30.000′; -8.25° is 8° plus 15.000′, with the minus sign
        // shown as W.
        assertEquals("43°30.000'N 8°15.000'W", text(buoy, R.id.positionView));
        assertEquals("2024-05-01 10:00:00", text(buoy, R.id.stampView));
        // The dialog is filled from the stored row: its name field shows Buoy before editing.
        View marker = edit(a, list, 200);
        assertEquals("Buoy", ((EditText) marker.findViewById(R.id.nameView)).getText().toString());
        ((EditText) marker.findViewById(R.id.nameView)).setText("North buoy & mark");
        ((EditText) marker.findViewById(R.id.notesView)).setText("green light");
        // The new name holds an & so that the share below can test XML escaping; the save shows up
        // in the row's notes.
        marker.findViewById(R.id.saveButton).performClick();
        assertTrue(AppHost.waitFor(() -> text(row(list, 1), R.id.notesView).equals("green light"), WAIT));

        // Navigation to Pier from its marker dialog, then to Buoy from the list and to Pier again: each start
        // first stops the running navigation, which clears only-favourites.
        edit(a, list, 201).findViewById(R.id.navigateButton).performClick();
        AppHost.idle();
        // The marker dialog's navigate button started navigation to Pier.
        assertEquals(201, (int) service.getWptId());
        onlyFavourites(a, service);
        // The list left for the routing list has released its binding to LocationService.
        assertFalse(TrackJobsTest.bound(WayPointListAdapter.class));
        ListFragment shown = openList(a, 1, WAYPOINTS, 2);
        // Row 1 is Buoy; its nav icon opens fragment_navigation_point_dialog rather than the
        // marker dialog.
        row(shown, 1).findViewById(R.id.navView).performClick();
        AppHost.idle();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_navigation_point_dialog"))
                .getView().findViewById(R.id.iniNavView).performClick();
        AppHost.idle();
        // Routing type 1 marks a single waypoint, and the routing list starts at that waypoint's
        // position.
        assertEquals(1, (int) service.getRoutingType());
        assertEquals(200, (int) service.getWptId());
        assertEquals(43.5, service.getRoutingList().get(0).point.latitude, 1e-9);
        assertFalse(service.isOnlyFav());
        onlyFavourites(a, service);
        // The same again from Pier's marker dialog, after only-favourites has been switched back
        // on.
        edit(a, openList(a, 1, WAYPOINTS, 2), 201).findViewById(R.id.navigateButton).performClick();
        AppHost.idle();
        assertEquals(201, (int) service.getWptId());
        assertFalse(service.isOnlyFav());
        shown = openList(a, 1, WAYPOINTS, 2);
        // Row 0 is Pier, now being navigated, so its icon shows the activated drawable.
        ImageView nav = (ImageView) row(shown, 0).findViewById(R.id.navView);
        assertEquals(R.drawable.nav_icon_activated, shadowOf(nav.getDrawable()).getCreatedFromResId());

        shown.onContextItemSelected(contextItem(R.id.action_waypoint_share, 200));
        String kml = sharedKml(a);
        // Coordinates are written longitude,latitude, so Buoy appears as -8.25,43.5.
        assertTrue(kml, kml.contains("North buoy") && kml.contains("green light") && kml.contains("-8.25,43.5"));
        // The name with "&" leaves the shared document well-formed.
        assertEquals("North buoy & mark", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(kml))).getElementsByTagName("name").item(0).getTextContent());
        // Deleting Pier, the waypoint being navigated, still removes its row.
        shown.onContextItemSelected(contextItem(R.id.action_waypoint_delete, 201));
        assertTrue(AppHost.waitFor(count(shown, 1), WAIT));
        shown.onOptionsItemSelected(new RoboMenuItem(R.id.action_waypoint_remove_all));
        assertTrue(AppHost.waitFor(count(shown, 0), WAIT));
    }

    /** The marker dialog the list's edit action opens. */
    private static View edit(ITripActivity a, ListFragment list, int id) {
        // contextItem passes id as the row id for the edit action.
        list.onContextItemSelected(contextItem(R.id.action_waypoint_edit, id));
        AppHost.idle();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_marker_dialog")).getView();
    }

    /** The routing list (left drawer item 3) with only-favourites switched on from its menu. */
    private static void onlyFavourites(ITripActivity a, LocationService service) {
        ((NavigationDrawerFragment) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).selectItem(3);
        AppHost.idle();
        // The routing list's menu item switches only-favourites on in the service.
        a.getSupportFragmentManager().findFragmentByTag("fragment_routing_tag").onOptionsItemSelected(new RoboMenuItem(R.id.action_only_fav));
        assertTrue(service.isOnlyFav());
    }

    private static void insert(ITripActivity a, int id, String name, double lat, double lon) {
        ContentValues v = new ContentValues();
        // Explicit _id values; every other column is fixed, so the rows differ only by name and
        // position.
        v.put("_id", id);
        v.put("name", name);
        v.put("stamp", "2024-05-01 10:00:00");
        v.put("latitude", lat);
        v.put("longitude", lon);
        v.put("notes", "");
        v.put("showing", 0);
        a.getContentResolver().insert(IbcProvider.WAYPOINT_URI, v);
    }
}
