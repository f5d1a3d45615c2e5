/*
 * Supplies the content URI, the list and item MIME types, and the column names for way point rows
 * reached through the content provider, with _ID inherited from BaseColumns.
 */
package ibc.mobile.aispilot.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines table and column names for the IBC database.
 */
public class WayPoint {
	private WayPoint(){};

	/* Inner class that defines the table contents */
    public static final class WayPointColumns implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/waypoints");

    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/waypoints";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/waypoints";

    	public static final String NAME = "name";
    	public static final String LATITUDE = "latitude";
    	public static final String LONGITUDE = "longitude";
    	public static final String STAMP = "stamp";
    	public static final String NOTES = "notes";
    	public static final String IMAGEFILE = "imagefile";
    	public static final String SHOWING = "showing";

        /**
         * Orders way points by their STAMP column rather than by _ID.
         */
        public static final String DEFAULT_SORT_ORDER = STAMP + " COLLATE NOCASE ASC";
    }
}
