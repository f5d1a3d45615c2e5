/*
 * Holds the content URI, the list and single-row MIME types, and the column names through which
 * tile map rows are addressed in the content provider. Only constants are exposed, and _ID is
 * inherited from BaseColumns.
 */
package ibc.mobile.aispilot.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines table and column names for the IBC database.
 */
public class TileMap {
	private TileMap(){};
	
	/* Inner class that defines the table contents */
    public static final class TileMapColumns implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/tilemaps");
    	
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tilemaps";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tilemaps";
        
    	public static final String NAME = "name";
    	public static final String SIZE = "size";
    	public static final String STAMP = "stamp";
    	public static final String TILECOUNT = "tilecount";
    	public static final String DOWNLOAD_ID = "download_id";
    	public static final String DOWNLOADED = "downloaded";
    	public static final String SHOWING = "showing";

    	/**
    	 * Orders tile maps by the inherited _ID column, ascending.
    	 */
    	public static final String DEFAULT_SORT_ORDER = _ID + " COLLATE NOCASE ASC";
    }
}
