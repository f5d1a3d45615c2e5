/*
 * Holds the content URI, the list and single-row MIME types, and the column names used to address
 * route point rows through a content provider. The outer class cannot be instantiated, and the
 * nested columns class inherits the _ID and _COUNT names from BaseColumns.
 */
package ibc.mobile.aispilot.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines table and column names for the IBC database.
 */
public class RoutePoint {
	private RoutePoint(){};
	
	/* Inner class that defines the table contents */
    public static final class RoutePointColumns implements BaseColumns {
    	public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/routepoints");
    	
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/routepoints";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/routepoints";
        
    	public static final String ROUTE_ID = "route_id";
    	public static final String NAME = "name";
    	public static final String LATITUDE = "latitude";
    	public static final String LONGITUDE = "longitude";
    	public static final String HIGHLIGHTED = "highlighted";
    	public static final String FAVOURITE = "favourite";
    	public static final String DISTANCE_NEXT = "distance_next";
    	public static final String BEARING_NEXT = "bearing_next";
    	public static final String BEARING_PREV = "bearing_prev";
    	public static final String SPAN_LENGTH = "span_length";

    	/**
    	 * Orders route points by the inherited _ID column, ascending.
    	 */
    	public static final String DEFAULT_SORT_ORDER = _ID + " COLLATE NOCASE ASC";

    }
}
