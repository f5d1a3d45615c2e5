/*
 * Supplies the content URI, the list and item MIME types, and the column names for track point
 * rows in the content provider, with _ID inherited from BaseColumns.
 */
package ibc.mobile.aispilot.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines table and column names for the IBC database.
 */
public class TrackPoint {
	private TrackPoint(){};
	
	/* Inner class that defines the table contents */
    public static final class TrackPointColumns implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/trackpoints");
    	
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/trackpoints";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/trackpoints";
        
    	public static final String TRACK_ID = "track_id";
    	public static final String LATITUDE = "latitude";
    	public static final String LONGITUDE = "longitude";
    	public static final String STAMP = "stamp";
    	public static final String SPEED = "speed";
    	public static final String SPAN_LENGTH = "span_length";

    	/**
    	 * Orders track points by their STAMP column, not by _ID.
    	 */
    	public static final String DEFAULT_SORT_ORDER = STAMP + " COLLATE NOCASE ASC";
    }
}
