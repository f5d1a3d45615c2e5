/*
 * Tests the content provider end to end through the app's ContentResolver, never touching the
 * database directly except to plant an old-schema file. One test walks a track and its points
 * through insert, sorted query, a track-to-point join, an item update and delete. Others check
 * that an item URI bounds an OR selection, that a version-6 file gains the newer tables on first
 * use, and that an unmatched path is refused.
 */
package ibc.mobile.aispilot.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

import ibc.mobile.aispilot.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 30: the content provider that every list, the map and the services store through.
 */
@RunWith(RobolectricTestRunner.class)
public class IbcProviderTest {

    /**
     * Every test goes through this resolver, so each call passes the provider's URI matching.
     */
    private final ContentResolver resolver = AppHost.app().getContentResolver();

    /**
     * Only the track and latitude vary, so latitude alone tells the inserted points apart.
     */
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
        // The item URI's last segment is taken as the new track's id, used both as the points'
        // track_id and as the selection argument.
        String trackId = trackUri.getLastPathSegment();
        insertPoint(trackId, 36.1);
        insertPoint(trackId, 36.2);

        Cursor points = resolver.query(IbcProvider.TRACKPOINT_URI, new String[]{"latitude"},
                "track_id = ?", new String[]{trackId}, "latitude");
        assertEquals(2, points.getCount());
        points.moveToLast();
        assertEquals(36.2, points.getDouble(0), 1e-9);
        points.close();

        // The _id is qualified with "track." because the join carries columns of both tables; it
        // yields one row per point, each with the track's name.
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

        // With the only track deleted, the unfiltered count of 0 expects this test to start with
        // no other tracks.
        assertEquals(1, resolver.delete(trackUri, null, null));
        Cursor gone = resolver.query(IbcProvider.TRACK_URI, null, null, null, null);
        assertEquals(0, gone.getCount());
        gone.close();
    }

    @Test
    public void anItemUpdateWithAnOrSelectionChangesOnlyThatItem() {
        ContentValues track = new ContentValues();
        track.put("name", "Harbour run");
        Uri first = resolver.insert(IbcProvider.TRACK_URI, track);
        track.put("name", "Bay run");
        resolver.insert(IbcProvider.TRACK_URI, track);
        ContentValues shown = new ContentValues();
        shown.put("showing", 1);
        // The selection matches both tracks, yet the count must be 1, so the id in the item URI
        // has to bound the whole OR selection, not just its first term.
        assertEquals(1, resolver.update(first, shown, "name = ? OR name = ?", new String[]{"Harbour run", "Bay run"}));
    }

    @Test
    public void aVersion6DatabaseIsUpgradedToTheCurrentTables() {
        File file = AppHost.app().getDatabasePath(IbcDatabaseHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The old file holds only waypoint, route and routepoint, so any aisraw or tilemap table
        // must come from the upgrade.
        old.execSQL("CREATE TABLE waypoint (_id INTEGER PRIMARY KEY, stamp TEXT, name TEXT, latitude REAL, longitude REAL, notes TEXT, showing INTEGER)");
        old.execSQL("CREATE TABLE route (_id INTEGER PRIMARY KEY, name TEXT, stamp_ini TEXT, stamp_end TEXT, showing INTEGER)");
        old.execSQL("CREATE TABLE routepoint (_id INTEGER PRIMARY KEY, name TEXT, latitude REAL, longitude REAL, bearing_prev REAL,"
                + " bearing_next REAL, distance_next REAL, span_length REAL, route_id INTEGER NOT NULL)");
        // The version is stamped and the file closed before the provider's first insert, so that
        // insert opens this version-6 file.
        old.setVersion(6);
        old.close();
        ContentValues raw = new ContentValues();
        raw.put("message", "!AIVDM,1,1,,A,13EWp0@P1TOS:C0Dq2D3Q2l00000,0*19");
        raw.put("mmsi", "224000001");
        assertNotNull(resolver.insert(IbcProvider.AISRAW_URI, raw));
        ContentValues zip = new ContentValues();
        zip.put("name", "coast.zip");
        assertNotNull(resolver.insert(IbcProvider.TILEMAP_URI, zip));
    }

    @Test
    public void unknownUriIsRefused() {
        try {
            // The path "boats" matches no provider pattern.
            resolver.query(Uri.parse("content://" + "ibc.mobile.aispilot.provider.Ibc/boats"), null, null, null, null);
            fail("an unknown URI must be refused");
        } catch (IllegalArgumentException expected) {
            assertEquals("Unknown URI content://ibc.mobile.aispilot.provider.Ibc/boats", expected.getMessage());
        }
    }
}
