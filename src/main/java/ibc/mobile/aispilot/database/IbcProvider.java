/*
 * Exposes the app's SQLite tables (track, trackpoint, waypoint, route, routepoint, aisraw, map,
 * photo, tilemap) and a track-to-trackpoint join through a content provider. onCreate builds a
 * UriMatcher that turns each content URI into an integer code. delete, getType, insert, query and
 * update each switch on that code to pick the table and, for numeric item URIs, the row _id.
 * Writes use the shared IbcDatabaseHelper and notify the content resolver of the URI touched, and
 * query registers its cursors for those notifications. The platform calls onCreate before the
 * other methods, so the matcher and helper are set by then.
 */
package ibc.mobile.aispilot.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

	public class IbcProvider extends ContentProvider
	{
		/**
		 * MIME types returned by getType, one pair per URI family: a dir type for a whole table
		 * and an item type for one row.
		 */
		private static final String TRACK_CONTENT_TYPE = "vnd.android.cursor.dir/track";
		private static final String TRACK_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/track";
		private static final String TRACKPOINT_CONTENT_TYPE = "vnd.android.cursor.dir/trackpoint";
		private static final String TRACKPOINT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/trackpoint";
		private static final String WAYPOINT_CONTENT_TYPE = "vnd.android.cursor.dir/waypoint";
		private static final String WAYPOINT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/waypoint";
		private static final String TRACK_TRACKPOINT_CONTENT_TYPE = "vnd.android.cursor.dir/track_trackpoint";
		private static final String TRACK_TRACKPOINT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/track_trackpoint";
		private static final String ROUTE_CONTENT_TYPE = "vnd.android.cursor.dir/route";
		private static final String ROUTE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/route";
		private static final String ROUTEPOINT_CONTENT_TYPE = "vnd.android.cursor.dir/routepoint";
		private static final String ROUTEPOINT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/routepoint";
		private static final String AISRAW_CONTENT_TYPE = "vnd.android.cursor.dir/aisraw";
		private static final String AISRAW_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/aisraw";
		private static final String MAP_CONTENT_TYPE = "vnd.android.cursor.dir/map";
		private static final String MAP_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/map";
		private static final String PHOTO_CONTENT_TYPE = "vnd.android.cursor.dir/photo";
		private static final String PHOTO_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/photo";
		private static final String TILEMAP_CONTENT_TYPE = "vnd.android.cursor.dir/tilemap";
		private static final String TILEMAP_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tilemap";

		public static final Uri ROUTE_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/route");
		public static final Uri ROUTEPOINT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/routepoint");
		public static final Uri TRACK_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/track");
		public static final Uri TRACKPOINT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/trackpoint");
		public static final Uri WAYPOINT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/waypoint");
		public static final Uri TRACK_TRACKPOINT_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/track_trackpoint");
		public static final Uri AISRAW_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/aisraw");
		public static final Uri MAP_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/map");
		public static final Uri TILEMAP_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/tilemap");
		public static final Uri PHOTO_URI = Uri.parse("content://ibc.mobile.aispilot.provider.Ibc/photo");

		/**
		 * Match codes. Each item code is its collection code plus one. onCreate registers the URI
		 * patterns with these constants, and the switches match on them.
		 */
		private static final int ROUTE = 9;
		private static final int ROUTE_ID = 10;
		private static final int ROUTEPOINT = 11;
		private static final int ROUTEPOINT_ID = 12;
		/**
		 * The codes need not follow declaration order; the matcher and the switches only need them
		 * to be distinct, and all twenty values from 1 to 20 are.
		 */
		private static final int TRACK = 1;
		private static final int TRACK_ID = 2;
		private static final int TRACKPOINT = 3;
		private static final int TRACKPOINT_ID = 4;
		private static final int WAYPOINT = 5;
		private static final int WAYPOINT_ID = 6;
		private static final int TRACK_TRACKPOINT = 7;
		private static final int TRACK_TRACKPOINT_ID = 8;
		private static final int AISRAW = 13;
		private static final int AISRAW_ID = 14;
		private static final int MAP = 15;
		private static final int MAP_ID = 16;
		private static final int TILEMAP = 19;
		private static final int TILEMAP_ID = 20;
		private static final int PHOTO = 17;
		private static final int PHOTO_ID = 18;

		/**
		 * Created in onCreate and shared by every call; each method asks it for a database rather
		 * than keeping one in a field.
		 */
		private IbcDatabaseHelper dbHelper;
		
		/**
		 * Returns one of the codes above, or NO_MATCH (-1) when no pattern fits, which every
		 * switch sends to its default branch and an IllegalArgumentException.
		 */
		private UriMatcher uriMatcher;

		/**
		 * Deletes rows and returns how many were removed. Collection URIs pass the caller's
		 * selection straight to SQLite, so a null selection removes every row of that table. Item
		 * URIs ignore the caller's selection and delete only the row whose _id is the last path
		 * segment, bound as an argument. No explicit transaction wraps this call, unlike insert
		 * and update. There is no track_trackpoint case here, so that URI is rejected as unknown.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
			{
			int delCount = 0;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			switch (uriMatcher.match(uri))
				{
				case TRACK:
					delCount = db.delete("track", selection, selectionArgs);
					break;
					
				case TRACK_ID:
					// '#' in the matcher pattern accepts only digits, so id is the numeric
					// segment, e.g. "5" for .../track/5. It is declared here and reused by the
					// later cases, because a switch shares one scope.
					String id = uri.getLastPathSegment();
					delCount = db.delete("track", "_id=?", new String[]{id});
					break;
				
				case TRACKPOINT:
					delCount = db.delete("trackpoint", selection, selectionArgs);
					break;
					
				case TRACKPOINT_ID:
					id = uri.getLastPathSegment();
					delCount = db.delete("trackpoint", "_id=?", new String[]{id});
					break;
					
				case WAYPOINT:
					delCount = db.delete("waypoint", selection, selectionArgs);
					break;
					
				case WAYPOINT_ID:
					id = uri.getLastPathSegment();
					delCount = db.delete("waypoint", "_id=?", new String[]{id});
					break;
					
				case ROUTE:
					delCount = db.delete("route", selection, selectionArgs);
					break;
					
				case ROUTE_ID:
					id = uri.getLastPathSegment();
					delCount = db.delete("route", "_id=?", new String[]{id});
					break;
					
				case ROUTEPOINT:
					delCount = db.delete("routepoint", selection, selectionArgs);
					break;
					
				case ROUTEPOINT_ID:
					id = uri.getLastPathSegment();
					delCount = db.delete("routepoint", "_id=?", new String[]{id});
					break;
					
				case AISRAW:
					delCount = db.delete("aisraw", selection, selectionArgs);
					break;
					
				case AISRAW_ID:
					id = uri.getLastPathSegment();
					delCount = db.delete("aisraw", "_id=?", new String[]{id});
					break;
					
				case MAP:
					delCount = db.delete("map", selection, selectionArgs);
					break;
					
				case MAP_ID:
					id = uri.getLastPathSegment();
					delCount = db.delete("map", "_id=?", new String[]{id});
					break;
					
				case PHOTO:
					delCount = db.delete("photo", selection, selectionArgs);
					break;
					
				case PHOTO_ID:
					id = uri.getLastPathSegment();
					delCount = db.delete("photo", "_id=?", new String[]{id});
					break;
					
				case TILEMAP:
					delCount = db.delete("tilemap", selection, selectionArgs);
					break;
					
				case TILEMAP_ID:
					id = uri.getLastPathSegment();
					delCount = db.delete("tilemap", "_id=?", new String[]{id});
					break;
					
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
				}
				
			// Sent even when delCount is 0; observers of this URI, such as cursors from query, are
			// told to reload.
			getContext().getContentResolver().notifyChange(uri, null);
			return delCount;
			}

		/**
		 * Answers the MIME type without touching the database: for example, .../trackpoint gives
		 * vnd.android.cursor.dir/trackpoint and .../trackpoint/12 gives
		 * vnd.android.cursor.item/trackpoint. Unlike the write methods, it also handles both
		 * track_trackpoint codes.
		 */
		@Override
		public String getType(Uri uri)
			{
			// Never returned as null: every matched code sets it, and the default throws.
			String contentType = null;

			switch (uriMatcher.match(uri))
				{
				case TRACK:
					contentType = TRACK_CONTENT_TYPE;
					break;
					
				case TRACK_ID:
					contentType = TRACK_CONTENT_ITEM_TYPE;
					break;
					
				case TRACKPOINT:
					contentType = TRACKPOINT_CONTENT_TYPE;
					break;
					
				case TRACKPOINT_ID:
					contentType = TRACKPOINT_CONTENT_ITEM_TYPE;
					break;
					
				case WAYPOINT:
					contentType = WAYPOINT_CONTENT_TYPE;
					break;
					
				case WAYPOINT_ID:
					contentType = WAYPOINT_CONTENT_ITEM_TYPE;
					break;
					
				case TRACK_TRACKPOINT:
					contentType = TRACK_TRACKPOINT_CONTENT_TYPE;
					break;
					
				case TRACK_TRACKPOINT_ID:
					contentType = TRACK_TRACKPOINT_CONTENT_ITEM_TYPE;
					break;
					
				case ROUTE:
					contentType = ROUTE_CONTENT_TYPE;
					break;
					
				case ROUTE_ID:
					contentType = ROUTE_CONTENT_ITEM_TYPE;
					break;
					
				case ROUTEPOINT:
					contentType = ROUTEPOINT_CONTENT_TYPE;
					break;
					
				case ROUTEPOINT_ID:
					contentType = ROUTEPOINT_CONTENT_ITEM_TYPE;
					break;
					
				case AISRAW:
					contentType = AISRAW_CONTENT_TYPE;
					break;
					
				case AISRAW_ID:
					contentType = AISRAW_CONTENT_ITEM_TYPE;
					break;
					
				case MAP:
					contentType = MAP_CONTENT_TYPE;
					break;
					
				case MAP_ID:
					contentType = MAP_CONTENT_ITEM_TYPE;
					break;
					
				case PHOTO:
					contentType = PHOTO_CONTENT_TYPE;
					break;
					
				case PHOTO_ID:
					contentType = PHOTO_CONTENT_ITEM_TYPE;
					break;
					
				case TILEMAP:
					contentType = TILEMAP_CONTENT_TYPE;
					break;
					
				case TILEMAP_ID:
					contentType = TILEMAP_CONTENT_ITEM_TYPE;
					break;
					
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
				}
			
			return contentType;
			}

		/**
		 * Inserts one row through a collection URI and returns that row's item URI. Item URIs and
		 * track_trackpoint have no case and throw. insertOrThrow raises SQLException when the row
		 * cannot be inserted; setTransactionSuccessful is then skipped, and endTransaction in
		 * finally rolls the insert back.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values)
			{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Begins an immediate-mode transaction, which takes the write lock at once but, unlike
			// the exclusive beginTransaction, does not block other connections from reading.
			db.beginTransactionNonExclusive();
			Uri insertId = null;
			
			try
				{
				switch (uriMatcher.match(uri))
					{
					case TRACK:
						long id = db.insertOrThrow("track", null, values);
						insertId = ContentUris.withAppendedId(TRACK_URI, id);
						break;
						
					case TRACKPOINT:
						id = db.insertOrThrow("trackpoint", null, values);
						insertId = ContentUris.withAppendedId(TRACKPOINT_URI, id);
						break;
						
					case WAYPOINT:
						id = db.insertOrThrow("waypoint", null, values);
						insertId = ContentUris.withAppendedId(WAYPOINT_URI, id);
						break;
						
					case ROUTE:
						id = db.insertOrThrow("route", null, values);
						insertId = ContentUris.withAppendedId(ROUTE_URI, id);
						break;
						
					case ROUTEPOINT:
						id = db.insertOrThrow("routepoint", null, values);
						insertId = ContentUris.withAppendedId(ROUTEPOINT_URI, id);
						break;
						
					case AISRAW:
						id = db.insertOrThrow("aisraw", null, values);
						insertId = ContentUris.withAppendedId(AISRAW_URI, id);
						break;
						
					case MAP:
						id = db.insertOrThrow("map", null, values);
						insertId = ContentUris.withAppendedId(MAP_URI, id);
						break;
						
					case PHOTO:
						id = db.insertOrThrow("photo", null, values);
						insertId = ContentUris.withAppendedId(PHOTO_URI, id);
						break;
						
					case TILEMAP:
						id = db.insertOrThrow("tilemap", null, values);
						insertId = ContentUris.withAppendedId(TILEMAP_URI, id);
						break;
					
					default:
						throw new IllegalArgumentException("Unknown URI " + uri);
					}
				
				// The notification uses the new item URI rather than the collection URI that was
				// passed in.
				getContext().getContentResolver().notifyChange(insertId, null);
				
				// Without this mark endTransaction rolls back, so it must stay the last step
				// inside try.
				db.setTransactionSuccessful();
				}
			finally
				{
				// Runs on every path; if the switch threw, nothing is committed and the exception
				// reaches the caller.
				db.endTransaction();
				}
			
			return insertId;
			}

		/**
		 * Registers every URI pattern with its match-code constant and creates the database
		 * helper.
		 */
		@Override
		public boolean onCreate()
			{
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "route", ROUTE);
			// Each pattern uses the same authority as the URI constants, and '#' matches exactly
			// one numeric segment, so "route/abc" or "route/5/x" give NO_MATCH.
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "route/#", ROUTE_ID);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "routepoint", ROUTEPOINT);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "routepoint/#", ROUTEPOINT_ID);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "track", TRACK);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "track/#", TRACK_ID);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "trackpoint", TRACKPOINT);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "trackpoint/#", TRACKPOINT_ID);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "waypoint", WAYPOINT);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "waypoint/#", WAYPOINT_ID);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "track_trackpoint", TRACK_TRACKPOINT);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "track_trackpoint/#", TRACK_TRACKPOINT_ID);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "aisraw", AISRAW);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "aisraw/#", AISRAW_ID);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "map", MAP);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "map/#", MAP_ID);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "tilemap", TILEMAP);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "tilemap/#", TILEMAP_ID);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "photo", PHOTO);
			uriMatcher.addURI("ibc.mobile.aispilot.provider.Ibc", "photo/#", PHOTO_ID);
			
			dbHelper = new IbcDatabaseHelper(getContext());
			// Returning true reports that the provider loaded.
			return true;
			}

		/**
		 * Builds a SELECT for the matched table with SQLiteQueryBuilder and returns its cursor.
		 * Item URIs add _id=<segment> to the WHERE clause, and the builder ANDs that with the
		 * caller's selection; for example, .../waypoint/3 with selection "name=?" selects rows
		 * where _id=3 AND name=?. For the track_trackpoint join, columns present in both tables
		 * need a table prefix in the projection, such as track._id.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
			{
			// Opens the writable database before the query is built; the returned handle is not
			// kept.
			dbHelper.getWritableDatabase();
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

			switch (uriMatcher.match(uri))
				{
				case TRACK:
					queryBuilder.setTables("track");
					break;
					
				case TRACK_ID:
					queryBuilder.setTables("track");
					queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
					break;
					
				case TRACKPOINT:
					queryBuilder.setTables("trackpoint");
					break;
					
				case TRACKPOINT_ID:
					queryBuilder.setTables("trackpoint");
					queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
					break;
					
				case WAYPOINT:
					queryBuilder.setTables("waypoint");
					break;
					
				case WAYPOINT_ID:
					queryBuilder.setTables("waypoint");
					queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
					break;
					
				case TRACK_TRACKPOINT:
					// The inner join leaves out tracks with no trackpoints and trackpoints whose
					// track_id matches no track. There is no item case, so track_trackpoint/#
					// reaches default and throws.
					queryBuilder.setTables("track INNER JOIN trackpoint ON track._id=trackpoint.track_id");
					break;
					
				case ROUTE:
					queryBuilder.setTables("route");
					break;
					
				case ROUTE_ID:
					queryBuilder.setTables("route");
					queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
					break;
					
				case ROUTEPOINT:
					queryBuilder.setTables("routepoint");
					break;
					
				case ROUTEPOINT_ID:
					queryBuilder.setTables("routepoint");
					queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
					break;
					
				case AISRAW:
					queryBuilder.setTables("aisraw");
					break;
					
				case AISRAW_ID:
					queryBuilder.setTables("aisraw");
					queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
					break;
				
				case MAP:
					queryBuilder.setTables("map");
					break;
					
				case MAP_ID:
					queryBuilder.setTables("map");
					queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
					break;
					
				case PHOTO:
					queryBuilder.setTables("photo");
					break;
					
				case PHOTO_ID:
					queryBuilder.setTables("photo");
					queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
					break;
					
				case TILEMAP:
					queryBuilder.setTables("tilemap");
					break;
					
				case TILEMAP_ID:
					queryBuilder.setTables("tilemap");
					queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
					break;
					
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
				}

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.beginTransactionNonExclusive();
			Cursor c = null;
			
			try
				{
				// groupBy and having are always null; a null sortOrder leaves the row order to
				// SQLite.
				c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				// Ties the cursor to this URI, so a notifyChange from delete, insert or update on
				// it tells the cursor's observers to requery.
				c.setNotificationUri(getContext().getContentResolver(), uri);
				
				db.setTransactionSuccessful();
				}
			finally
				{
				// Runs even if the query throws, so the transaction is never left open on this
				// connection.
				db.endTransaction();
				}
				
			return c;
			}

		/**
		 * Updates rows and returns the number changed. Collection URIs pass selection and
		 * selectionArgs as given, so a null selection updates every row. Item URIs limit the
		 * change to the row id, as described in the track case. The work runs in a transaction
		 * that commits only if no exception is thrown before setTransactionSuccessful.
		 * track_trackpoint, like any unknown URI, throws.
		 */
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
			{
			int updateCount = 0;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransactionNonExclusive();
			
			try
				{
				switch (uriMatcher.match(uri))
					{
					case TRACK:
						updateCount = db.update("track", values, selection, selectionArgs);
						break;
						
					case TRACK_ID:
						String id = uri.getLastPathSegment();
						// With an empty selection, selectionArgs are dropped. Otherwise the
						// selection follows "and" in parentheses. For example, "a=1 or b=2"
						// becomes "_id=5 and (a=1 or b=2)", so only row 5 can change.
						if (TextUtils.isEmpty(selection))
							updateCount = db.update("track", values, "_id=" + id, null);
						else
							updateCount = db.update("track", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
						break;
						
					case TRACKPOINT:
						updateCount = db.update("trackpoint", values, selection, selectionArgs);
						break;
						
					case TRACKPOINT_ID:
						// Same id handling as the track case: the digits-only segment is
						// concatenated into the where clause, and any caller selection is ANDed
						// inside parentheses.
						id = uri.getLastPathSegment();
						if (TextUtils.isEmpty(selection))
							updateCount = db.update("trackpoint", values, "_id=" + id, null);
						else
							updateCount = db.update("trackpoint", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
						break;
						
					case WAYPOINT:
						updateCount = db.update("waypoint", values, selection, selectionArgs);
						break;
						
					case WAYPOINT_ID:
						id = uri.getLastPathSegment();
						if (TextUtils.isEmpty(selection))
							updateCount = db.update("waypoint", values, "_id=" + id, null);
						else
							updateCount = db.update("waypoint", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
						break;
						
					case ROUTE:
						updateCount = db.update("route", values, selection, selectionArgs);
						break;
						
					case ROUTE_ID:
						id = uri.getLastPathSegment();
						if (TextUtils.isEmpty(selection))
							updateCount = db.update("route", values, "_id=" + id, null);
						else
							updateCount = db.update("route", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
						break;
						
					case ROUTEPOINT:
						updateCount = db.update("routepoint", values, selection, selectionArgs);
						break;
						
					case ROUTEPOINT_ID:
						id = uri.getLastPathSegment();
						if (TextUtils.isEmpty(selection))
							updateCount = db.update("routepoint", values, "_id=" + id, null);
						else
							updateCount = db.update("routepoint", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
						break;
						
					case AISRAW:
						updateCount = db.update("aisraw", values, selection, selectionArgs);
						break;
						
					case AISRAW_ID:
						id = uri.getLastPathSegment();
						if (TextUtils.isEmpty(selection))
							updateCount = db.update("aisraw", values, "_id=" + id, null);
						else
							updateCount = db.update("aisraw", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
						break;
						
					case MAP:
						updateCount = db.update("map", values, selection, selectionArgs);
						break;
						
					case MAP_ID:
						id = uri.getLastPathSegment();
						if (TextUtils.isEmpty(selection))
							updateCount = db.update("map", values, "_id=" + id, null);
						else
							updateCount = db.update("map", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
						break;
						
					case PHOTO:
						updateCount = db.update("photo", values, selection, selectionArgs);
						break;
						
					case PHOTO_ID:
						id = uri.getLastPathSegment();
						if (TextUtils.isEmpty(selection))
							updateCount = db.update("photo", values, "_id=" + id, null);
						else
							updateCount = db.update("photo", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
						break;
						
					case TILEMAP:
						updateCount = db.update("tilemap", values, selection, selectionArgs);
						break;
						
					case TILEMAP_ID:
						id = uri.getLastPathSegment();
						if (TextUtils.isEmpty(selection))
							updateCount = db.update("tilemap", values, "_id=" + id, null);
						else
							updateCount = db.update("tilemap", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
						break;
						
					default:
						throw new IllegalArgumentException("Unknown URI " + uri);
					}	
					
				// Sent for the URI as given, even when updateCount is 0.
				getContext().getContentResolver().notifyChange(uri, null);
				
				db.setTransactionSuccessful();
				}
			finally
				{
				db.endTransaction();
				}
			
			return updateCount;
			}
	}
