/*
 * Builds the app's storage folder paths and holds the fixed names used for database tables and
 * paths. Every folder path derives from APP_FOLDER, so changing APP_FOLDER_NAME moves all of them
 * together.
 */
package ibc.mobile.aispilot.utils;

import android.os.Environment;

public class Constants {

    // App folders
    public static final String APP_FOLDER_NAME = "AISPilot";
    /**
     * Evaluated once, when the class is first loaded: the external storage directory is turned
     * into its path string and joined with "/AISPilot".
     */
    public static final String APP_FOLDER = Environment.getExternalStorageDirectory() + "/" + APP_FOLDER_NAME;
    public static final String MAPS_FOLDER = APP_FOLDER + "/Maps";
    public static final String TILESTORES_FOLDER = APP_FOLDER + "/TileStores";
    public static final String AIS_FOLDER = APP_FOLDER + "/Ais";
    /**
     * Nested folders build on their parent constant, so Nautic resolves to the storage root
     * followed by /AISPilot/Maps/Nautic.
     */
    public static final String NAUTIC_FOLDER = MAPS_FOLDER + "/Nautic";
    public static final String ROUTES_FOLDER = APP_FOLDER + "/Routes";
    public static final String COUNTRIES_FOLDER = MAPS_FOLDER + "/Countries";
    public static final String PICTURES_FOLDER = APP_FOLDER + "/Pictures";
    /**
     * Thumbs, Captures and Photos all sit one level below the Pictures folder.
     */
    public static final String THUMBS_FOLDER = PICTURES_FOLDER + "/Thumbs";
    public static final String CAPTURES_FOLDER = PICTURES_FOLDER + "/Captures";
    public static final String PHOTOS_FOLDER = PICTURES_FOLDER + "/Photos";
    public static final String KML_FOLDER = APP_FOLDER + "/Kml";
    public static final String IMPORTS_FOLDER = APP_FOLDER + "/Imports";
    public static final String DOCS_FOLDER = APP_FOLDER + "/Docs";

    // Database
    public static final String TRACKS = "/tracks";
    /**
     * The path values start with a slash, while the *_TABLE_NAME values below have none.
     */
    public static final String TRACKPOINTS  = "/trackpoints";
    public static final String WAYPOINTS = "/waypoints";
    public static final String ROUTEPOINTS  = "/routepoints";
    public static final String ROUTES  = "/routes";
    public static final String MAPS  = "/maps";
    public static final String TILEMAPS  = "/tilemaps";
    public static final String PHOTOS  = "/photos";
    public static final String AUTHORITY  = "ibc.mobile.aispilot.provider.Ibc";
    public static final String TRACK_TABLE_NAME = "track";
    public static final String  TRACKPOINT_TABLE_NAME = "trackpoint";
    public static final String WAYPOINT_TABLE_NAME  = "waypoint";
    public static final String ROUTE_TABLE_NAME  = "route";
    public static final String ROUTEPOINT_TABLE_NAME  = "routepoint";
	public static final String MAP_TABLE_NAME  = "map";
    public static final String TILEMAP_TABLE_NAME = "tilemap";
	public static final String TRACK_TRACKPOINT_JOIN_NAME  = "track_trackpoint";
	public static final String PHOTO_TABLE_NAME  = "photo";
    /**
     * The raw AIS table name pairs with the "/aisraws" path on the next line.
     */
    public static final String AISRAW_TABLE_NAME = "aisraw";
    public static final String AISRAWS  = "/aisraws";

    // Map identifiers
	public static final String MAP_DOWNLOAD_ID = "downloadId";

}
