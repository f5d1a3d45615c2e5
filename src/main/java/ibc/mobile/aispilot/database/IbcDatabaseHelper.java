/*
 * Creates and migrates the app's local SQLite schema. onCreate builds every table in its current
 * form at once, while onUpgrade runs a fall-through switch from the stored version up to the
 * current one, so an old database ends with the same tables and columns. The aisraw columns come
 * from AisRaw.AisRawColumns, so the provider contract and the table share names. A private
 * background task parses GPX files from the routes folder into route and routepoint rows and uses
 * MapUtils to work out the distance and bearing of each segment.
 */
package ibc.mobile.aispilot.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import ibc.mobile.aispilot.database.AisRaw.AisRawColumns;
import ibc.mobile.aispilot.parsers.GpxParser;
import ibc.mobile.aispilot.parsers.GpxRoutePoint;
import ibc.mobile.aispilot.utils.Constants;
import ibc.mobile.aispilot.utils.MapUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.mapsforge.core.model.LatLong;

public class IbcDatabaseHelper extends SQLiteOpenHelper {

	// Debugging
	public final String TAG = IbcDatabaseHelper.class.getSimpleName();

	// Update/edit next constants when the schema changes between releases
	public static final int DATABASE_VERSION = 22;
	public static final String DATABASE_NAME = "aispilot.db";
	private Context context;

	public IbcDatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		context = ctx;
	}

	/**
	 * This runs only when the file has no schema yet and creates all nine tables in their version
	 * 22 form. Any column added here also needs an upgrade step in onUpgrade, or upgraded installs
	 * will lack it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();

		sql.append("CREATE TABLE ");
		sql.append("track");
		sql.append(" (");
		sql.append("_id INTEGER PRIMARY KEY, ");
		sql.append("name TEXT, ");
		sql.append("stamp_ini TEXT, ");
		sql.append("stamp_end TEXT, ");
		sql.append("showing INTEGER");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append("trackpoint");
		sql.append(" (");
		sql.append("_id INTEGER PRIMARY KEY, ");
		sql.append("stamp TEXT, ");
		sql.append("latitude REAL, ");
		sql.append("longitude REAL, ");
		sql.append("speed REAL, ");
		sql.append("span_length REAL, ");
		sql.append("track_id INTEGER NOT NULL, ");
		// SQLite declares these foreign keys but checks them only when foreign key support is
		// switched on for the connection.
		sql.append("FOREIGN KEY(track_id) REFERENCES track(_id)");
		sql.append(")");
		db.execSQL(sql.toString());

		sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append("waypoint");
		sql.append(" (");
		sql.append("_id INTEGER PRIMARY KEY, ");
		sql.append("stamp TEXT, ");
		sql.append("name TEXT, ");
		sql.append("imagefile TEXT, ");
		sql.append("latitude REAL, ");
		sql.append("longitude REAL, ");
		sql.append("notes TEXT, ");
		sql.append("showing INTEGER");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append("route");
		sql.append(" (");
		sql.append("_id INTEGER PRIMARY KEY, ");
		sql.append("name TEXT, ");
		sql.append("stamp_ini TEXT, ");
		sql.append("stamp_end TEXT, ");
		sql.append("showing INTEGER, ");
		sql.append("custom INTEGER");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append("routepoint");
		sql.append(" (");
		sql.append("_id INTEGER PRIMARY KEY, ");
		sql.append("name TEXT, ");
		sql.append("latitude REAL, ");
		sql.append("longitude REAL, ");
		sql.append("bearing_prev REAL, ");
		sql.append("bearing_next REAL, ");
		sql.append("distance_next REAL, ");
		sql.append("span_length REAL, ");
		// The defaults give new route points a value of 0 for favourite and highlighted when the
		// insert leaves them out.
		sql.append("favourite INTEGER DEFAULT 0, ");
		sql.append("highlighted INTEGER DEFAULT 0, ");
		sql.append("route_id INTEGER NOT NULL, ");
		sql.append("FOREIGN KEY(route_id) REFERENCES route(_id)");
		sql.append(")");
		db.execSQL(sql.toString());

		sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append("aisraw");
		sql.append(" (");
		// AisRawColumns._ID comes from BaseColumns and is the _id column, which the provider's
		// DEFAULT_SORT_ORDER sorts on.
		sql.append(AisRawColumns._ID + " INTEGER PRIMARY KEY, ");
		sql.append(AisRawColumns.STAMP + " TEXT, ");
		sql.append(AisRawColumns.MESSAGE + " TEXT, ");
		sql.append(AisRawColumns.IP + " TEXT, ");
		sql.append(AisRawColumns.PORT + " TEXT, ");
		sql.append(AisRawColumns.MMSI + " TEXT, ");
		sql.append(AisRawColumns.VESSELNAME + " TEXT");
		sql.append(");");
		db.execSQL(sql.toString());
		
		sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append("map");
		sql.append(" (");
		sql.append("_id INTEGER PRIMARY KEY, ");
		sql.append("name TEXT, ");
		sql.append("downloaded INTEGER, ");
		sql.append("size INTEGER, ");
		sql.append("stamp TEXT, ");
		sql.append("download_id INTEGER, ");
		sql.append("showing INTEGER");
		sql.append(");");
		db.execSQL(sql.toString());
		
		sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append("photo");
		sql.append("(");
		sql.append("_id INTEGER PRIMARY KEY, ");
		sql.append("filename TEXT, ");
		sql.append("comment TEXT, ");
		sql.append("latitude REAL, ");
		sql.append("longitude REAL, ");
		sql.append("poi_id INTEGER, ");
		sql.append("FOREIGN KEY(poi_id) REFERENCES waypoint(_id)");
		sql.append(")");
		db.execSQL(sql.toString());	
		
		sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append("tilemap");
		sql.append(" (");
		sql.append("_id INTEGER PRIMARY KEY, ");
		sql.append("name TEXT, ");
		sql.append("downloaded INTEGER, ");
		sql.append("tilecount INTEGER, ");
		sql.append("size INTEGER, ");
		sql.append("stamp TEXT, ");
		sql.append("download_id INTEGER, ");
		sql.append("showing INTEGER");
		sql.append(");");
		db.execSQL(sql.toString());		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		StringBuffer sql;
		// The cases have no break, so execution starts at the stored version and falls through
		// every later step. For example, oldVersion 12 adds mmsi and vessel_name, then runs cases
		// 13 to 21 in order. Versions 1 and 2 match no case, so they get no changes.
		switch (oldVersion) {
		case 3:
			// Existing tracks get generated names, so the row with _id 5 becomes 'Track 5'.
			db.execSQL("ALTER TABLE track ADD COLUMN name TEXT");

			// generate names for previous tracks
			db.execSQL("UPDATE track SET name = 'Track ' || _id");
		// The waypoint table is created here without imagefile; case 10 adds that column later.
		case 4:
			sql = new StringBuffer();
			sql.append("CREATE TABLE ");
			sql.append("waypoint");
			sql.append(" (");
			sql.append("_id INTEGER PRIMARY KEY, ");
			sql.append("stamp TEXT, ");
			sql.append("name TEXT, ");
			sql.append("latitude REAL, ");
			sql.append("longitude REAL, ");
			sql.append("notes TEXT, ");
			sql.append("showing INTEGER");
			sql.append(");");
			db.execSQL(sql.toString());

		// route is created without custom, which case 19 adds. routepoint is created without
		// favourite and highlighted, which cases 11 and 13 add.
		case 5:
			sql = new StringBuffer();
			sql.append("CREATE TABLE ");
			sql.append("route");
			sql.append(" (");
			sql.append("_id INTEGER PRIMARY KEY, ");
			sql.append("name TEXT, ");
			sql.append("stamp_ini TEXT, ");
			sql.append("stamp_end TEXT, ");
			sql.append("showing INTEGER");
			sql.append(");");
			db.execSQL(sql.toString());

			sql = new StringBuffer();
			sql.append("CREATE TABLE ");
			sql.append("routepoint");
			sql.append(" (");
			sql.append("_id INTEGER PRIMARY KEY, ");
			sql.append("name TEXT, ");
			sql.append("latitude REAL, ");
			sql.append("longitude REAL, ");
			sql.append("bearing_prev REAL, ");
			sql.append("bearing_next REAL, ");
			sql.append("distance_next REAL, ");
			sql.append("span_length REAL, ");
			sql.append("route_id INTEGER NOT NULL, ");
			sql.append("FOREIGN KEY(route_id) REFERENCES route(_id)");
			sql.append(")");
			db.execSQL(sql.toString());

		// Versions 6 and 7 share this step. The aisraw table starts without mmsi and vessel_name,
		// which case 12 appends.
		case 6:
		case 7:
			sql = new StringBuffer();
			sql.append("CREATE TABLE ");
			sql.append("aisraw");
			sql.append(" (");
			sql.append(AisRawColumns._ID + " INTEGER PRIMARY KEY, ");
			sql.append(AisRawColumns.STAMP + " TEXT, ");
			sql.append(AisRawColumns.MESSAGE + " TEXT, ");
			sql.append(AisRawColumns.IP + " TEXT, ");
			sql.append(AisRawColumns.PORT + " TEXT");
			sql.append(");");
			db.execSQL(sql.toString());
			
		// map starts with only name and showing; case 9 adds the download columns so that it
		// matches onCreate.
		case 8:
			sql = new StringBuffer();
			sql.append("CREATE TABLE ");
			sql.append("map");
			sql.append(" (");
			sql.append("_id INTEGER PRIMARY KEY, ");
			sql.append("name TEXT, ");
			sql.append("showing INTEGER");
			sql.append(");");
			db.execSQL(sql.toString());
			
		case 9:
			db.execSQL("ALTER TABLE map ADD COLUMN downloaded INTEGER");
			db.execSQL("ALTER TABLE map ADD COLUMN size INTEGER");
			db.execSQL("ALTER TABLE map ADD COLUMN stamp TEXT");
			db.execSQL("ALTER TABLE map ADD COLUMN download_id INTEGER");
			
		// photo is created exactly as in onCreate, and waypoint gets the imagefile column that
		// case 4 left out.
		case 10:
			sql = new StringBuffer();
			sql.append("CREATE TABLE ");
			sql.append("photo");
			sql.append("(");
			sql.append("_id INTEGER PRIMARY KEY, ");
			sql.append("filename TEXT, ");
			sql.append("comment TEXT, ");
			sql.append("latitude REAL, ");
			sql.append("longitude REAL, ");
			sql.append("poi_id INTEGER, ");
			sql.append("FOREIGN KEY(poi_id) REFERENCES waypoint(_id)");
			sql.append(")");
			db.execSQL(sql.toString());

			db.execSQL("ALTER TABLE waypoint ADD COLUMN imagefile TEXT");
			
		case 11:
			db.execSQL("ALTER TABLE routepoint ADD COLUMN favourite INTEGER DEFAULT 0");
		case 12:
			db.execSQL("ALTER TABLE aisraw ADD COLUMN " + AisRawColumns.MMSI + " TEXT");
			db.execSQL("ALTER TABLE aisraw ADD COLUMN " + AisRawColumns.VESSELNAME + " TEXT");
			
		case 13:
			db.execSQL("ALTER TABLE routepoint ADD COLUMN highlighted INTEGER DEFAULT 0");
			
		// Cases 14 to 18 and case 20 each empty both tables. Any upgrade from version 20 or lower
		// therefore ends with no stored routes or route points.
		case 14:
			db.execSQL("DELETE FROM route;");
			db.execSQL("DELETE FROM routepoint;");
		case 15:
			db.execSQL("DELETE FROM route;");
			db.execSQL("DELETE FROM routepoint;");			
		case 16:
			db.execSQL("DELETE FROM route;");
			db.execSQL("DELETE FROM routepoint;");			
		case 17:
			db.execSQL("DELETE FROM route;");
			db.execSQL("DELETE FROM routepoint;");			
		case 18:
			db.execSQL("DELETE FROM route;");
			db.execSQL("DELETE FROM routepoint;");
			
		// The new column is NULL in every existing row, so the query below matches every remaining
		// route. The loop then deletes each route together with its points.
		case 19:
			db.execSQL("ALTER TABLE route ADD COLUMN custom INTEGER");
			
			Cursor routes = db.query("route", new String[]{"_id"}, "custom IS NULL", null, null, null, null);
			
			if(routes != null)
			{
				routes.moveToFirst();
				
				// If the table is empty, moveToFirst leaves the cursor after the last row and the
				// loop body never runs.
				while (routes.isAfterLast() == false)
				{
					int routeID = routes.getInt(routes.getColumnIndexOrThrow("_id"));
					db.delete("route", "_id = ?",new String[]{Integer.toString(routeID)});
		            db.delete("routepoint", "route_id = ?",new String[]{Integer.toString(routeID)});
		            routes.moveToNext();
				}
				routes.close();
			}
		case 20:
			db.execSQL("DELETE FROM route;");
			db.execSQL("DELETE FROM routepoint;");
			
		// This is the last step, so an upgrade from version 21 only adds tilemap.
		case 21:
			sql = new StringBuffer();
			sql.append("CREATE TABLE ");
			sql.append("tilemap");
			sql.append(" (");
			sql.append("_id INTEGER PRIMARY KEY, ");
			sql.append("name TEXT, ");
			sql.append("downloaded INTEGER, ");
			sql.append("tilecount INTEGER, ");
			sql.append("size INTEGER, ");
			sql.append("stamp TEXT, ");
			sql.append("download_id INTEGER, ");
			sql.append("showing INTEGER");
			sql.append(");");
			db.execSQL(sql.toString());			
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
	}

	/**
	 * Fills route and routepoint from every GPX file in Constants.ROUTES_FOLDER. It runs on a
	 * background thread with the database handle passed to the constructor.
	 */
	private class UpgradeRoutesTask extends AsyncTask<Void, Void, Void> {	

		SQLiteDatabase db;

		public UpgradeRoutesTask(SQLiteDatabase db) {
			this.db = db;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// counter is the explicit _id given to each route and the route_id bound on its
			// points, counting from 1 across all files. pointsCounter follows the _id expected for
			// each inserted route point, and the update statement uses it as its key.
			int counter = 1;
			int pointsCounter = 1;
			for (File routeFile : new File(Constants.ROUTES_FOLDER).listFiles()) {
				GpxParser parser = new GpxParser(routeFile.getAbsolutePath());
				try {
					if (parser.parse()) {
						if (parser.getRoutes().size() > 0) {
							Iterator<GpxParser.Route> routes = parser.getRoutes().iterator();
							// The three statements are compiled once per file and reused for every
							// route and point in that file, with bindings cleared before each use.
							SQLiteStatement newRouteStatement = db.compileStatement("INSERT INTO route (_id, name, showing, stamp_ini, stamp_end) VALUES (?,?,?,?,?);");
							SQLiteStatement newPointStatement = db
									.compileStatement("INSERT INTO routepoint"
											+ " (name, latitude, longitude, route_id, distance_next, span_length, bearing_prev, bearing_next) VALUES (?,?,?,?,?,?,?,?);");

							SQLiteStatement updatePointStatement = db.compileStatement("UPDATE routepoint"
									+ " SET bearing_next = ? , distance_next = ? WHERE _id = ? ;");

							// All routes of one file are written in a single transaction, so they
							// are committed together at setTransactionSuccessful.
							db.beginTransaction();

							while (routes.hasNext()) {
								GpxParser.Route r = routes.next();

								newRouteStatement.clearBindings();
								newRouteStatement.bindLong(1, counter);
								newRouteStatement.bindString(2, r.getName());
								newRouteStatement.bindLong(3, 0L);
								// The point times are multiplied by 1000, so they are read as
								// seconds since the epoch. They are formatted in the device's
								// default time zone.
								newRouteStatement.bindString(4, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(r.getFirstPointTime() * 1000L)));
								newRouteStatement.bindString(5, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(r.getLastPointTime() * 1000L)));
								newRouteStatement.execute();

								Iterator<GpxRoutePoint> points = r.getPoints().iterator();

								// These start at -1 for every route, so the first point is stored
								// with -1 for distance, span and both bearings.
								double distanceNext = -1.0;
								LatLong prevPoint = null;
								float nextBearing = -1.0f;
								int prevPointId = 0;

								while (points.hasNext()) {
									GpxRoutePoint newPoint = points.next();

									newPointStatement.clearBindings();
									newPointStatement.bindString(1, newPoint.getName());
									newPointStatement.bindDouble(2, newPoint.getLatitude());
									newPointStatement.bindDouble(3, newPoint.getLongitude());
									newPointStatement.bindLong(4, counter);
									// The insert binds whatever distanceNext and nextBearing the
									// previous update left behind. For points A, B and C, both A
									// and B get -1, while C gets the A-to-B distance and bearing.
									newPointStatement.bindDouble(5, distanceNext);
									newPointStatement.bindDouble(6, distanceNext);
									newPointStatement.bindDouble(7, nextBearing);
									newPointStatement.bindDouble(8, -1.0);
									newPointStatement.execute();

									// Once a second point exists, the distance and bearing from
									// the previous point to this one are written into the previous
									// row's distance_next and bearing_next.
									if (prevPoint != null) {
										distanceNext = MapUtils.distanceBetween(prevPoint.latitude, prevPoint.longitude, newPoint.getLatitude(), newPoint.getLongitude());
										nextBearing = MapUtils.bearingBetween(prevPoint.latitude, prevPoint.longitude, newPoint.getLatitude(), newPoint.getLongitude());

										updatePointStatement.clearBindings();
										updatePointStatement.bindDouble(1, nextBearing);
										updatePointStatement.bindDouble(2, distanceNext);
										updatePointStatement.bindLong(3, prevPointId);
										updatePointStatement.execute();
									}

									prevPoint = new LatLong(newPoint.getLatitude(), newPoint.getLongitude());
									prevPointId = pointsCounter;
									pointsCounter++;
								}

								counter++;
							}

							db.setTransactionSuccessful();
							db.endTransaction();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}
	}
}
