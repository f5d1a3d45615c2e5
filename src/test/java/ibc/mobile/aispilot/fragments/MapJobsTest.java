/*
 * Tests the map on the main screen: rendering of the bundled and installed maps, the zoom, follow
 * and night buttons, head-up rotation, the marker, route and distance tools, and the POI query on
 * a long press. Each test copies the bundled maps into filesDir/Nautic and starts the main screen,
 * then reads state from the MapView's model and layers. Touches are sent as MotionEvents at pixels
 * given by the map's projection. Each gesture first waits until the frame buffer shows the current
 * position, so those pixels match what the map draws.
 */
package ibc.mobile.aispilot.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.utils.Constants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 16-18: map display, map tools and the map feature query, from the main screen's map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

    /** A named POI (a buoy) that the bundled world.map holds. */
    private static final LatLong POI = new LatLong(-34.606, -58.288);
    /**
     * Matched against each POI's tags, so only the named buoy counts.
     */
    private static final Tag POI_NAME = new Tag("name", "Plata Fairway Buoy");

    /**
     * Set by startMap; every helper below reaches the map through it.
     */
    private ITripActivity activity;

    @Test
    public void mapShowsNauticAndInstalledMapsZoomsFollowsAndSwitchesToNightColours() throws Exception {
        File installed = new File(AppHost.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "harbour.map");
        // The same world.map is copied into the downloads folder and registered as an installed,
        // shown map.
        copy(AppHost.app().getAssets().open("maps/world.map"), installed);
        ContentValues map = new ContentValues();
        map.put("name", "harbour.map");
        map.put("size", installed.length());
        map.put("showing", 1);
        AppHost.app().getContentResolver().insert(IbcProvider.MAP_URI, map);
        startMap();

        // world.map and the installed copy both feed the renderer: the POI comes once from each
        Tile tile = new Tile(MercatorProjection.longitudeToTileX(POI.longitude, (byte) 13),
                MercatorProjection.latitudeToTileY(POI.latitude, (byte) 13), (byte) 13, 256);
        int found = 0;
        for (PointOfInterest poi : renderer().getMapDataStore().readPoiData(tile).pointOfInterests) {
            found += poi.tags.contains(POI_NAME) ? 1 : 0;
        }
        // Two matches: one from the Nautic copy of world.map and one from the installed copy.
        assertEquals(2, found);

        byte zoom = mapView().getModel().mapViewPosition.getZoomLevel();
        click(R.id.zoomInButton);
        assertEquals(zoom + 1, mapView().getModel().mapViewPosition.getZoomLevel());
        click(R.id.zoomOutButton);
        click(R.id.zoomOutButton);
        // One zoom in and two zoom outs leave the map one level below where it began.
        assertEquals(zoom - 1, mapView().getModel().mapViewPosition.getZoomLevel());

        fix(43.5, -8.25);
        click(R.id.snapToLocationView);
        // Snap to location centres the map on the simulated position.
        assertEquals(new LatLong(43.5, -8.25), mapView().getModel().mapViewPosition.getCenter());

        // The background colour of the loaded render theme; the invert button is expected to
        // switch to a theme with another colour.
        int dayBackground = renderer().getRenderThemeFuture().get().getMapBackground();
        activity.findViewById(R.id.invertButton).performClick();
        AppHost.idle();
        assertNotEquals(dayBackground, renderer().getRenderThemeFuture().get().getMapBackground());

        // head-up: the map turns in its RotateView, and the part it draws covers the turned screen's corners
        activity.findViewById(R.id.northFixedButton).performClick();
        AppHost.idle();
        View turning = map().getView().findViewById(R.id.rotateView);
        assertTrue(AppHost.waitFor(() -> mapView().getFrameBuffer().getDimension() != null, 10000));
        // The buffer must be at least the diagonal of the turning view, because a rectangle turned
        // by any angle stays within the circle of its diagonal.
        assertTrue(mapView().getFrameBuffer().getDimension().width >= Math.hypot(turning.getWidth(), turning.getHeight()));
    }

    @Test
    public void markerSavesWaypointAndLengthToolsMeasure() throws Exception {
        // a route of three points (id over 127), two legs to the north-east and south-east
        ContentValues route = new ContentValues();
        route.put("_id", 300);
        route.put("name", "Ria");
        route.put("showing", 1);
        // Inserted with an explicit id so that the navigation call below can name the route.
        AppHost.app().getContentResolver().insert(IbcProvider.ROUTE_URI, route);
        LatLong[] points = {new LatLong(0, 0), new LatLong(0.1, 0.1), new LatLong(0, 0.2)};
        for (int i = 0; i < points.length; i++) {
            ContentValues p = new ContentValues();
            p.put("name", "P" + i);
            p.put("latitude", points[i].latitude);
            p.put("longitude", points[i].longitude);
            p.put("route_id", 300);
            AppHost.app().getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, p);
        }
        // a stored waypoint 6 nm north of the fix
        ContentValues wpt = new ContentValues();
        wpt.put("name", "Buoy");
        wpt.put("latitude", 0.1);
        wpt.put("longitude", 0.0);
        wpt.put("showing", 1);
        // 0.1° of latitude is 6 minutes of arc, which is 6 nm.
        AppHost.app().getContentResolver().insert(IbcProvider.WAYPOINT_URI, wpt);
        startMap();
        fix(0, 0);

        // navigating the route shows it as the active (orange) route
        activity.onNavigationIni(300, 1, 0);
        AppHost.waitFor(() -> activeRoute() != null, 20000);
        // All three route points are drawn.
        assertEquals(3, activeRoute().getLatLongs().size());

        // marker tool: the dialog saves a waypoint named by the user at the map centre, 6 nm east of the fix
        centre(new LatLong(0, 0.1));
        click(R.id.markerView);
        // The marker tool opens its dialog, which is found by its tag.
        DialogFragment dialog = markerDialog();
        ((EditText) dialog.getDialog().findViewById(R.id.nameView)).setText("Harbour mouth");
        // the photo button: the camera fills the file the app made for the picture, and the dialog shows its thumbnail
        dialog.getDialog().findViewById(R.id.photoButton).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app makes the picture file before starting the camera, and the test writes a JPEG
        // into the first file named photo_.
        File[] made = new File(Constants.PICTURES_FOLDER).listFiles((dir, name) -> name.startsWith("photo_"));
        FileOutputStream out = new FileOutputStream(made[0]);
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        ImageView thumbnail = (ImageView) dialog.getDialog().findViewById(R.id.markerImageView);
        // The 64-pixel image is expected back as a thumbnail 8 pixels wide.
        assertEquals(8, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        dialog.getDialog().findViewById(R.id.saveButton).performClick();
        AppHost.idle();
        Cursor c = AppHost.app().getContentResolver().query(IbcProvider.WAYPOINT_URI, new String[]{"latitude", "longitude"},
                "name = ?", new String[]{"Harbour mouth"}, null);
        assertTrue(c.moveToFirst());
        // The waypoint is saved at the map centre set above: latitude 0, longitude 0.1.
        assertEquals(0, c.getDouble(0), 1e-9);
        assertEquals(0.1, c.getDouble(1), 1e-9);
        c.close();

        // a long press on either waypoint marker gives the marker dialog its distance and bearing from the fix
        centre(new LatLong(0.05, 0.1));
        LatLong[] waypoints = {new LatLong(0.1, 0), new LatLong(0, 0.1)};
        for (int i = 0; i < 2; i++) {
            longPress(waypoints[i]);
            Bundle args = markerDialog().getArguments();
            // Each waypoint is 0.1° from the location at 0,0, which is 6 nm at the equator; the
            // north one is at 0° and the east one at 90°.
            assertEquals("6.0nm", args.getString("distance"));
            assertEquals(i == 0 ? "0°" : "90°", args.getString("bearing"));
            // Dismissed each time so that the next long press opens a new dialog with its own
            // arguments.
            markerDialog().dismiss();
            AppHost.idle();
        }

        // route tool: long press on the first point, tap on the last: distance along the route
        longPress(points[0]);
        tap(points[2]);
        // Each leg spans 0.1° of both latitude and longitude, about √2 × 6 ≈ 8.49 nm near the
        // equator. Two legs give about 16.97 nm, shown as 17.0nm, or 31.45 km, shown as 31.5km.
        assertEquals("P0 --> P2 = 31.5km | 17.0nm", text(R.id.shortInfoView));

        // distance tool: from the centre where it starts to the centre after a 200 px drag (0.18° of longitude at zoom 9)
        click(R.id.lengthToolView);
        drag(200);
        // Dragging the map right moves the centre west, hence 270°; about 0.18° at 60 nm per
        // degree is close to 11 nm.
        assertEquals("11.0nm | 270°", text(R.id.shortInfoView));
    }

    @Test
    public void longPressNearPoiShowsItsName() throws Exception {
        startMap();
        mapView().getModel().mapViewPosition.setMapPosition(new MapPosition(POI, (byte) 13));
        // The press lands 0.0005° north of the buoy, which is close enough for the query to find
        // it.
        longPress(new LatLong(POI.latitude + 0.0005, POI.longitude));
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_info_dialog") != null, 20000);
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_info_dialog");
        // The dialog's text is expected to be a type line followed by the POI's name.
        assertEquals("buoy_safe_water\nPlata Fairway Buoy", ((TextView) info.getDialog().findViewById(R.id.dataView)).getText().toString());
    }

    /** Copies the bundled maps to filesDir/Nautic as the start's init does, then opens the main screen (the map). */
    private void startMap() throws Exception {
        File nautic = new File(AppHost.app().getFilesDir(), "Nautic");
        nautic.mkdirs();
        // Every file in the maps asset folder is copied.
        for (String name : AppHost.app().getAssets().list("maps")) {
            copy(AppHost.app().getAssets().open("maps/" + name), new File(nautic, name));
        }
        activity = AppHost.startMain(new Intent(AppHost.app(), ITripActivity.class)).get();
    }

    private static void copy(InputStream in, File to) throws Exception {
        to.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        // Copying stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
    }

    private MapFragment map() {
        // The map fragment by its tag; the helpers below look up views in its view on each call.
        return (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_map_tag");
    }

    private MapView mapView() {
        return (MapView) map().getView().findViewById(R.id.mapView);
    }

    private TileRendererLayer renderer() {
        for (Layer l : mapView().getLayerManager().getLayers()) {
            if (l instanceof TileRendererLayer) {
                return (TileRendererLayer) l;
            }
        }
        return null;
    }

    private Polyline activeRoute() {
        for (Layer l : mapView().getLayerManager().getLayers()) {
            // The active route is the polyline drawn with this stroke colour, and the first match
            // is returned.
            if (l instanceof Polyline && ((Polyline) l).getPaintStroke().getColor() == 0xFFFF8000) {
                return (Polyline) l;
            }
        }
        return null;
    }

    /** Shows the map at this centre, zoom 9 (0.1° is about 110 px). */
    private void centre(LatLong at) {
        // Sets the centre and zoom together; idling lets the map apply them.
        mapView().getModel().mapViewPosition.setMapPosition(new MapPosition(at, (byte) 9));
        AppHost.idle();
    }

    private DialogFragment markerDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_marker_dialog");
    }

    private void click(int id) {
        map().getView().findViewById(id).performClick();
        AppHost.idle();
    }

    private String text(int id) {
        return ((TextView) map().getView().findViewById(id)).getText().toString();
    }

    /** The device's GPS reports a fix (internal GPS is the service's start mode). */
    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation delivers the location to the app's GPS listeners, and idling lets the
        // app handle it.
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        AppHost.idle();
    }

    /** The display draws the screen until the map shows its current position (touches are read against the shown frame). */
    private void drawn() throws Exception {
        // An off-screen canvas the size of the map view, because nothing else draws the view under
        // the test host.
        Canvas screen = new Canvas(Bitmap.createBitmap(mapView().getWidth(), mapView().getHeight(), Bitmap.Config.ARGB_8888));
        AppHost.waitFor(() -> {
            mapView().draw(screen);
            // The wait ends when the frame buffer's position equals the model's, so pixels from
            // the projection match the drawn frame.
            return mapView().getModel().mapViewPosition.getMapPosition().equals(mapView().getModel().frameBufferModel.getMapPosition());
        }, 10000);
    }

    private void touch(long down, int action, float x, float y) {
        mapView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void longPress(LatLong at) throws Exception {
        drawn();
        // The point's pixel position in the map view at the current map position.
        Point p = mapView().getMapViewProjection().toPixels(at);
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y);
        // A second between down and up makes the press a long press.
        AppHost.advance(1000);
        touch(down, MotionEvent.ACTION_UP, (float) p.x, (float) p.y);
        AppHost.idle();
    }

    private void tap(LatLong at) throws Exception {
        drawn();
        Point p = mapView().getMapViewProjection().toPixels(at);
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y);
        touch(down, MotionEvent.ACTION_UP, (float) p.x, (float) p.y);
        // The clock moves on half a second after the up, before the next step reads the result.
        AppHost.advance(500);
    }

    /** A slow drag to the right (the finger rests before lifting, so the map does not fling). */
    private void drag(float dx) throws Exception {
        drawn();
        float x = mapView().getWidth() / 2f, y = mapView().getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of dx/10 each, 50 ms apart: 20 px per step for a 200 px drag.
        for (int i = 1; i <= 10; i++) {
            AppHost.advance(50);
            touch(down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y);
        }
        // The rest before the last move and the up leaves no velocity, so there is nothing to
        // fling.
        AppHost.advance(500);
        touch(down, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(down, MotionEvent.ACTION_UP, x + dx, y);
        AppHost.idle();
    }
}
