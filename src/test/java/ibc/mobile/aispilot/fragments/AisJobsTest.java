package ibc.mobile.aispilot.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.models.AisVesselModel;
import ibc.mobile.aispilot.overlay.SafeMarker;
import ibc.mobile.aispilot.routing.MeetingPoint;
import ibc.mobile.aispilot.services.LocationService;
import ibc.mobile.aispilot.utils.MapUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 12 (AIS vessel list) and 13 (AIS targets on the map, ship window, meeting point), on vessels
 * replayed by the simulator (mode 6) from a .ais file written here. Own ship off Buenos Aires at
 * 10 kn due east; ALPHA comes head-on from 6 km east at 10 kn, CHARLIE (4 km E, 3 km N) and DELTA
 * (2 km N) lie still, BRAVO has only sent its static data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AisJobsTest {

    private static final double LAT = -34.60, LON = -57.00, ALPHA_LON = -56.9344;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ITripActivity activity;
    private ActivityController<ITripActivity> controller;
    private LocationService service;

    @Test
    public void aisListSortsByEachKeyAndStarsAndSnaps() throws Exception {
        replay();
        ((ibc.mobile.aispilot.NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).selectItem(2);
        AisFragment list = (AisFragment) fragment("fragment_ais_tag");
        assertOrder(list, R.id.menu_sort_distance, "DELTA", "CHARLIE", "ALPHA", "BRAVO");
        assertOrder(list, R.id.menu_sort_name, "ALPHA", "BRAVO", "CHARLIE", "DELTA");
        assertOrder(list, R.id.menu_sort_mmsi, "BRAVO", "DELTA", "CHARLIE", "ALPHA");
        assertOrder(list, R.id.menu_sort_call, "CHARLIE", "DELTA", "BRAVO", "ALPHA");
        assertOrder(list, R.id.menu_sort_cpa, "ALPHA", "DELTA", "CHARLIE", "BRAVO");
        assertOrder(list, R.id.menu_sort_tcpa, "DELTA", "ALPHA", "CHARLIE", "BRAVO");
        AisVesselModel alpha = (AisVesselModel) list.getListAdapter().getItem(1);
        assertEquals(6004 / (20 * 1852 / 3600.0), alpha.cpaTime, 5);
        assertEquals(0, alpha.cpaDistance, 20);

        // A vessel whose distance and CPA are unknown sorts last, wherever it stands in the list.
        AisVesselModel bravo = service.getAisMap().get(200000491);
        bravo.distanceTo = null;
        bravo.cpaDistance = null;
        bravo.cpaTime = null;
        assertOrder(list, R.id.menu_sort_cpa, "ALPHA", "DELTA", "CHARLIE", "BRAVO");
        assertOrder(list, R.id.menu_sort_distance, "DELTA", "CHARLIE", "ALPHA", "BRAVO");
        assertOrder(list, R.id.menu_sort_tcpa, "DELTA", "ALPHA", "CHARLIE", "BRAVO");
        // Leaving the app and coming back shows the list's rows at once.
        controller.pause().stop().restart().start().resume();
        assertEquals("DELTA,ALPHA,CHARLIE,BRAVO", names(list));

        // Star on ALPHA's row: its ship window is kept and the vessel is starred.
        row(list, 1).findViewById(R.id.starView).performClick();
        assertNotNull(activity.getShipWindows().get(203000003));
        assertEquals(1, service.getAisMap().get(203000003).starred);
        // Snap on CHARLIE's row: the map opens centred on it.
        row(list, 2).findViewById(R.id.snapView).performClick();
        AppHost.idle();
        MapFragment map = (MapFragment) fragment("fragment_map_tag");
        LatLong centre = map.mapView.getModel().mapViewPosition.getCenter();
        assertEquals(-34.573, centre.latitude, 1e-4);
        assertEquals(-56.9563, centre.longitude, 1e-4);
    }

    @Test
    public void aisTargetsOnMapShipWindowAndMeetingPoint() throws Exception {
        startMain();
        // A route along the own track, W1 behind and W2 beyond ALPHA, is being followed.
        long route = insertRoute("Channel");
        routePoint(route, "W1", -57.05, -1, 90, MapUtils.distanceBetween(LAT, -57.05, LAT, -56.90));
        routePoint(route, "W2", -56.90, 90, -1, -1);
        activity.onNavigationIni(route, 1, 0);
        replay();
        final MapFragment map = (MapFragment) fragment("fragment_map_tag");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return marker(map, new LatLong(LAT, ALPHA_LON)) != null;
            }
        }));

        // A long press on ALPHA's marker opens its window: CPA and TCPA of the head-on approach.
        SafeMarker alphaMarker = marker(map, new LatLong(LAT, ALPHA_LON));
        alphaMarker.onLongPress(alphaMarker.getLatLong(), new org.mapsforge.core.model.Point(0, 0), new org.mapsforge.core.model.Point(0, 0));
        View window = activity.getShipWindows().get(203000003).getContentView();
        String[] tcpa = text(window, R.id.tcpaView).split(":");
        int seconds = Integer.parseInt(tcpa[0]) * 3600 + Integer.parseInt(tcpa[1]) * 60 + Integer.parseInt(tcpa[2]);
        assertEquals(6004 / (20 * 1852 / 3600.0), seconds, 5);
        assertTrue(text(window, R.id.cpaView), Integer.parseInt(text(window, R.id.cpaView).replace("m", "")) < 20);

        // The starred vessel gets a meeting point half way, on the leg W1 -> W2, on the map and in its window.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                MeetingPoint m = service.getAisMap().get(203000003).meetingPoint;
                return m != null && marker(map, new LatLong(m.latitude, m.longitude)) != null;
            }
        }));
        MeetingPoint meeting = service.getAisMap().get(203000003).meetingPoint;
        assertEquals(MeetingPoint.MEETING, meeting.getType());
        assertEquals(6004 / 2.0, MapUtils.distanceBetween(LAT, LON, meeting.latitude, meeting.longitude), 10);
        assertEquals("Meeting", text(window, R.id.meetingLabelView));
        assertEquals("W1 -> W2", text(window, R.id.meetingTextView));
    }

    /** Issue 25 find 49: on a leg due north, a slower vessel ahead heading 355 is overtaken, not met. */
    @Test
    public void slowerVesselAheadOnANorthboundLegIsOvertaken() throws Exception {
        startMain();
        long route = insertRoute("North");
        for (int i = 0; i < 2; i++) {
            ContentValues v = new ContentValues();
            v.put("route_id", route);
            v.put("name", "N" + (i + 1));
            v.put("latitude", LAT - 0.05 + i * 0.1);
            v.put("longitude", LON);
            v.put("bearing_prev", i == 0 ? -1 : 0);
            v.put("bearing_next", i == 0 ? 0 : -1);
            v.put("distance_next", i == 0 ? MapUtils.distanceBetween(LAT - 0.05, LON, LAT + 0.05, LON) : -1);
            v.put("span_length", -1);
            activity.getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, v);
        }
        activity.onNavigationIni(route, 1, 0);
        File file = tmp.newFile("north.ais");
        FileWriter w = new FileWriter(file);
        w.write(position("!AIVDO", 100000001, LAT, LON, 10, 0));
        w.write(position("!AIVDM", 203000003, LAT + 0.02, LON, 5, 355));
        w.close();
        service.startGpsModeAisSim(file.getPath(), 0);
        final MapFragment map = (MapFragment) fragment("fragment_map_tag");
        assertTrue(waitFor(() -> marker(map, new LatLong(LAT + 0.02, LON)) != null));
        // The user stars it by a long press on its marker.
        SafeMarker marker = marker(map, new LatLong(LAT + 0.02, LON));
        marker.onLongPress(marker.getLatLong(), new org.mapsforge.core.model.Point(0, 0), new org.mapsforge.core.model.Point(0, 0));
        assertTrue(waitFor(() -> service.getAisMap().get(203000003).meetingPoint != null));
        assertEquals(MeetingPoint.OVERTAKING, service.getAisMap().get(203000003).meetingPoint.getType());
    }

    private void startMain() throws Exception {
        if (activity == null) {
            // What the first start's init leaves: the Nautic map folder.
            new File(AppHost.app().getFilesDir(), "Nautic").mkdirs();
            controller = AppHost.startMain(new Intent(AppHost.app(), ITripActivity.class));
            activity = controller.get();
            service = ReflectionHelpers.getField(activity, "mService");
        }
    }

    /** Writes the .ais file and replays it in the simulator until every vessel is known. */
    private void replay() throws Exception {
        startMain();
        File file = tmp.newFile("harbour.ais");
        FileWriter w = new FileWriter(file);
        w.write(position("!AIVDO", 100000001, LAT, LON, 10, 90));
        w.write(position("!AIVDM", 201000001, -34.582, LON, 0, 0));
        w.write(position("!AIVDM", 203000003, LAT, ALPHA_LON, 10, 270));
        w.write(position("!AIVDM", 202000002, -34.573, -56.9563, 0, 0));
        w.write(staticData(201000001, "KC3", "DELTA") + staticData(203000003, "ZB1", "ALPHA")
                + staticData(202000002, "AA9", "CHARLIE") + staticData(200000491, "MM2", "BRAVO"));
        w.close();
        service.startGpsModeAisSim(file.getPath(), 0);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AisVesselModel bravo = service.getAisMap().get(200000491);
                return bravo != null && bravo.vessel_name.equals("BRAVO");
            }
        }));
    }

    /** Picks the sort in the options menu and waits for the list in that order. */
    private void assertOrder(final AisFragment list, int sortItem, String... names) throws Exception {
        shadowOf(activity).clickMenuItem(sortItem);
        final String expected = String.join(",", names);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(names(list));
            }
        });
        assertEquals(expected, names(list));
    }

    private static String names(AisFragment list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            names.add(text(row(list, i), R.id.mixedView));
        }
        return String.join(",", names);
    }

    private static View row(AisFragment list, int position) {
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private android.support.v4.app.Fragment fragment(String tag) throws Exception {
        AppHost.idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The map's marker at the given position, or null. */
    private static SafeMarker marker(MapFragment map, LatLong at) {
        for (Layer layer : map.mapView.getLayerManager().getLayers()) {
            LatLong p = layer instanceof SafeMarker ? ((SafeMarker) layer).getLatLong() : null;
            if (p != null && MapUtils.distanceBetween(at.latitude, at.longitude, p.latitude, p.longitude) < 1) {
                return (SafeMarker) layer;
            }
        }
        return null;
    }

    private long insertRoute(String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("showing", 1);
        return Long.parseLong(activity.getContentResolver().insert(IbcProvider.ROUTE_URI, v).getLastPathSegment());
    }

    private void routePoint(long route, String name, double lon, double bearingPrev, double bearingNext, double distanceNext) {
        ContentValues v = new ContentValues();
        v.put("route_id", route);
        v.put("name", name);
        v.put("latitude", LAT);
        v.put("longitude", lon);
        v.put("bearing_prev", bearingPrev);
        v.put("bearing_next", bearingNext);
        v.put("distance_next", distanceNext);
        v.put("span_length", -1);
        activity.getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, v);
    }

    /** Waits while the clock runs on: the simulator reads a line every 200 ms, the lists reload every 3.5 s. */
    private static boolean waitFor(final Callable<Boolean> condition) throws Exception {
        return AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                AppHost.advance(200);
                return condition.call();
            }
        }, 15000);
    }

    // A small AIS encoder: fields are written as bit strings and armoured six bits a character.

    /** Position report (type 1): 10 kn given as 10, course in degrees, heading not available. */
    private static String position(String talker, int mmsi, double lat, double lon, double sog, double cog) {
        return sentences(talker, bits(1, 6) + bits(0, 2) + bits(mmsi, 30) + bits(0, 4) + bits(-128, 8)
                + bits(Math.round(sog * 10), 10) + bits(0, 1) + bits(Math.round(lon * 600000), 28)
                + bits(Math.round(lat * 600000), 27) + bits(Math.round(cog * 10), 12) + bits(511, 9)
                + bits(60, 6) + bits(0, 25));
    }

    /** Static and voyage data (type 5), in two fragments. */
    private static String staticData(int mmsi, String callSign, String name) {
        return sentences("!AIVDM", bits(5, 6) + bits(0, 2) + bits(mmsi, 30) + bits(0, 32) + text(callSign, 7)
                + text(name, 20) + bits(70, 8) + bits(50, 9) + bits(10, 9) + bits(5, 6) + bits(5, 6) + bits(1, 4)
                + bits(0, 20) + bits(35, 8) + text("", 20) + bits(0, 2));
    }

    private static String bits(long value, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = length - 1; i >= 0; i--) {
            s.append((value >> i) & 1);
        }
        return s.toString();
    }

    private static String text(String value, int chars) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < chars; i++) {
            s.append(bits(i < value.length() ? value.charAt(i) & 63 : 0, 6));
        }
        return s.toString();
    }

    /** The CRLF-ended sentences carrying the bits, at most 60 payload characters each. */
    private static String sentences(String talker, String bits) {
        int fill = (6 - bits.length() % 6) % 6;
        bits += bits(0, fill);
        StringBuilder payload = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 6) {
            int v = Integer.parseInt(bits.substring(i, i + 6), 2);
            payload.append((char) (v < 40 ? v + 48 : v + 56));
        }
        int count = (payload.length() + 59) / 60;
        StringBuilder out = new StringBuilder();
        for (int n = 1; n <= count; n++) {
            String body = talker.substring(1) + "," + count + "," + n + "," + (count > 1 ? "1" : "") + ",A,"
                    + payload.substring((n - 1) * 60, Math.min(n * 60, payload.length())) + "," + (n == count ? fill : 0);
            int sum = 0;
            for (char c : body.toCharArray()) {
                sum ^= c;
            }
            out.append("!").append(body).append(String.format("*%02X\r\n", sum));
        }
        return out.toString();
    }
}
