package ibc.mobile.aispilot.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.iid.FirebaseInstanceId;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.fragments.MapFragment;
import ibc.mobile.aispilot.models.SharedVesselModel;
import ibc.mobile.aispilot.overlay.SafeMarker;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubs.SharingStub;

/**
 * Job 15: position sharing (aispilot build). With sharing on, the own fix is posted to the sharing server
 * and the positions of the other devices it answers become shared vessels on the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingJobTest {

    @Test
    public void ownPositionIsPostedAndOthersComeBackOnTheMap() throws Exception {
        stubs.Servers.start(new File("target/server-files-t3"));
        SharingStub.put("other-token", "SEA BREEZE", -34.61, -57.02, 6.5, 180.0);
        new File(AppHost.app().getFilesDir(), "Nautic").mkdirs();
        // The first start switches sharing on; the name is saved in the share-position dialog.
        final ITripActivity activity = AppHost.startMain(new Intent(AppHost.app(), ITripActivity.class)).get();
        activity.onChangeSharedName(true, "MY BOAT");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.6);
        fix.setLongitude(-57.0);
        fix.setSpeed(5f);
        fix.setBearing(90f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        final LocationService service = ReflectionHelpers.getField(activity, "mService");
        final MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_map_tag");
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sharedMarker(map) != null;
            }
        }, 15000));

        // What the server holds for this device: the fix, in knots, under the saved name.
        String own = FirebaseInstanceId.getInstance().getToken();
        JSONObject posted = null;
        JSONArray all = new JSONArray(SharingStub.othersOf("other-token"));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("token").equals(own)) posted = all.getJSONObject(i);
        }
        assertEquals("MY BOAT", posted.getString("name"));
        assertEquals(-34.6, posted.getDouble("latitude"), 1e-9);
        assertEquals(-57.0, posted.getDouble("longitude"), 1e-9);
        assertEquals(5 * 3600 / 1852.0, posted.getDouble("speed"), 1e-3);
        assertEquals(90, posted.getDouble("cog"), 1e-9);

        // The other device comes back as a shared vessel, drawn on the map.
        SharedVesselModel other = service.getSharedMap().get("other-token");
        assertEquals("SEA BREEZE", other.name);
        assertEquals(6.5, other.speed, 1e-9);
        assertEquals(-57.02, sharedMarker(map).getLatLong().longitude, 1e-9);
    }

    private static SafeMarker sharedMarker(MapFragment map) {
        for (Layer layer : map.mapView.getLayerManager().getLayers()) {
            if (layer instanceof SafeMarker && "SEA BREEZE".equals(((SafeMarker) layer).getToken())) {
                return (SafeMarker) layer;
            }
        }
        return null;
    }
}
