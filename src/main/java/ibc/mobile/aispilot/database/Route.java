/*
 * Declares the route column names, including the stamp_ini and stamp_end pair, along with a
 * content URI, MIME types and a sort order.
 */
package ibc.mobile.aispilot.database;

import android.net.Uri;
import android.provider.BaseColumns;

	public class Route
		{
		/**
		 * Implementing BaseColumns adds the standard _ID ("_id") and _COUNT names.
		 */
		public static final class RouteColumns implements BaseColumns
			{
			public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/routes");
			public static final String NAME = "name";
			public static final String STAMP_INI = "stamp_ini";
			public static final String STAMP_END = "stamp_end";
			public static final String CUSTOM = "custom";
			public static final String SHOWING = "showing";
			
			/**
			 * Orders routes by stamp_ini ascending; NOCASE changes only how text values compare.
			 */
			public static final String DEFAULT_SORT_ORDER = "stamp_ini COLLATE NOCASE ASC";
			public static final String CONTENT_TYPE = "vnd.android.cursor.dir/routes";
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/routes";
			}
		
		/**
		 * Private, so the class is used only as a holder for RouteColumns.
		 */
		private Route()
			{
			
			}
		}
