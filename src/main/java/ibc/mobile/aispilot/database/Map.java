/*
 * Holds the column names, sort order, content URI and MIME types for map rows as constants in a
 * nested class.
 */
package ibc.mobile.aispilot.database;

import android.net.Uri;
import android.provider.BaseColumns;

	public class Map
		{
		/**
		 * Implementing BaseColumns adds the standard _ID ("_id") and _COUNT names to these
		 * constants.
		 */
		public static final class MapColumns implements BaseColumns
			{
			public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/maps");
			public static final String STAMP = "stamp";
			public static final String NAME = "name";
			public static final String SIZE = "size";
			public static final String DOWNLOADED = "downloaded";
			public static final String SHOWING = "showing";
			public static final String DOWNLOAD_ID = "download_id";
			
			/**
			 * Sorts by _id ascending; NOCASE collation changes only how text values compare, so
			 * integer ids keep numeric order.
			 */
			public static final String DEFAULT_SORT_ORDER = "_id COLLATE NOCASE ASC";
			public static final String CONTENT_TYPE = "vnd.android.cursor.dir/maps";
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/maps";
			}
		
		/**
		 * Private, so the holder is never instantiated; callers use its nested constants.
		 */
		private Map()
			{
			
			}
		}
