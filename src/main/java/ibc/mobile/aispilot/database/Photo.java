/*
 * Declares the photo columns (latitude and longitude, a comment, a file name and a poi_id link)
 * along with a content URI, MIME types and a sort order.
 */
package ibc.mobile.aispilot.database;

import android.net.Uri;
import android.provider.BaseColumns;

	public class Photo
		{
		/**
		 * Implementing BaseColumns adds the standard _ID ("_id") and _COUNT names alongside these.
		 */
		public static final class PhotoColumns implements BaseColumns
			{
			public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/photos");
			public static final String LATITUDE = "latitude";
			public static final String LONGITUDE = "longitude";
			public static final String COMMENT = "comment";
			public static final String FILENAME = "filename";
			public static final String POI_ID = "poi_id";
			
			public static final String DEFAULT_SORT_ORDER = "_id COLLATE NOCASE ASC";
			public static final String CONTENT_TYPE = "vnd.android.cursor.dir/photos";
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/photos";
			}
		
		/**
		 * Private, so only the nested constants are used and no Photo object is ever made.
		 */
		private Photo(){}

		}
