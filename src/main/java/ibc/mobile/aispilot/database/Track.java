/*
 * Gives the content URI, the MIME types and the column names used to reach track rows through the
 * content provider, with _ID inherited from BaseColumns.
 */
package ibc.mobile.aispilot.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines table and column names for the IBC database.
 */
public class Track {
	private Track(){};
	
	/* Inner class that defines the table contents */
    public static final class TrackColumns implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/tracks");
    	
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tracks";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tracks";
        
    	public static final String NAME = "name";
    	public static final String STAMP_INI = "stamp_ini";
    	public static final String STAMP_END = "stamp_end";
    	public static final String SHOWING = "showing";

    	/**
    	 * Orders tracks by their STAMP_INI value rather than by _ID.
    	 */
    	public static final String DEFAULT_SORT_ORDER = STAMP_INI + " COLLATE NOCASE ASC";
    }
}
