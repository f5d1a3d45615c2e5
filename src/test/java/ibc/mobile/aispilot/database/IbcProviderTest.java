package ibc.mobile.aispilot.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ibc.mobile.aispilot.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 30: the content provider that every list, the map and the services store through.
 */
@RunWith(RobolectricTestRunner.class)
public class IbcProviderTest {

    private final ContentResolver resolver = AppHost.app().getContentResolver();

    private Uri insertPoint(String trackId, double latitude) {
        ContentValues v = new ContentValues();
        v.put("track_id", trackId);
        v.put("stamp", "2026-12-17 10:00:00");
        v.put("latitude", latitude);
        v.put("longitude", -5.3);
        v.put("speed", 4.5);
        v.put("span_length", 10.0);
        return resolver.insert(IbcProvider.TRACKPOINT_URI, v);
    }

    @Test
    public void trackAndPointsInsertQueryJoinUpdateDelete() {
        ContentValues track = new ContentValues();
        track.put("name", "Harbour run");
        track.put("stamp_ini", "2026-12-17 10:00:00");
        track.put("showing", 1);
        Uri trackUri = resolver.insert(IbcProvider.TRACK_URI, track);
        assertNotNull(trackUri);
        String trackId = trackUri.getLastPathSegment();
        insertPoint(trackId, 36.1);
        insertPoint(trackId, 36.2);

        Cursor points = resolver.query(IbcProvider.TRACKPOINT_URI, new String[]{"latitude"},
                "track_id = ?", new String[]{trackId}, "latitude");
        assertEquals(2, points.getCount());
        points.moveToLast();
        assertEquals(36.2, points.getDouble(0), 1e-9);
        points.close();

        Cursor join = resolver.query(IbcProvider.TRACK_TRACKPOINT_URI, new String[]{"name", "latitude"},
                "track._id = ?", new String[]{trackId}, null);
        assertEquals(2, join.getCount());
        join.moveToFirst();
        assertEquals("Harbour run", join.getString(0));
        join.close();

        ContentValues rename = new ContentValues();
        rename.put("name", "Bay run");
        assertEquals(1, resolver.update(trackUri, rename, null, null));
        Cursor renamed = resolver.query(trackUri, new String[]{"name"}, null, null, null);
        renamed.moveToFirst();
        assertEquals("Bay run", renamed.getString(0));
        renamed.close();

        assertEquals(1, resolver.delete(trackUri, null, null));
        Cursor gone = resolver.query(IbcProvider.TRACK_URI, null, null, null, null);
        assertEquals(0, gone.getCount());
        gone.close();
    }

    @Test
    public void unknownUriIsRefused() {
        try {
            resolver.query(Uri.parse("content://" + "ibc.mobile.aispilot.provider.Ibc/boats"), null, null, null, null);
            fail("an unknown URI must be refused");
        } catch (IllegalArgumentException expected) {
            assertEquals("Unknown URI content://ibc.mobile.aispilot.provider.Ibc/boats", expected.getMessage());
        }
    }
}
