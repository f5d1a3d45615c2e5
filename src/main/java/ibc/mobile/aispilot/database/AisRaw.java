/*
 * Defines the naming contract for raw AIS message rows: the content URI and MIME types that
 * address them, and the column names that IbcDatabaseHelper uses when it builds and migrates the
 * aisraw table.
 */
package ibc.mobile.aispilot.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class AisRaw
{	
	private AisRaw(){}
	
	public static final class AisRawColumns implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/aisraws");
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/aisraws";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/aisraws";

		public static final String DEFAULT_SORT_ORDER = "_id COLLATE NOCASE ASC";
		public static final String STAMP = "stamp";
		public static final String MESSAGE = "message";
		public static final String IP = "ip";
		public static final String PORT = "port";
		public static final String MMSI = "mmsi";
		public static final String VESSELNAME = "vessel_name";	
	}
}
