/*
 * Hosts the whole navigation app in one activity: two drawers choose which content fragment goes
 * into the container, and the activity answers the callbacks of those fragments, their list
 * adapters and many dialogs. Position, track recording, route guidance and AIS data live in
 * LocationService, which the activity starts and binds in onCreate. Many actions call the service
 * only once mBound is true, then write the change to the IbcProvider tables and refresh whichever
 * fragments are on screen. Imports (map files, GPX routes, KML or KMZ points and tracks, zipped
 * tile packs) and exports (KMZ files sent through a mail intent) run in private AsyncTasks off the
 * main thread. Floating AIS popup windows are kept in shipWindows, keyed by MMSI, and show CPA
 * figures worked out from the service's own fix; their screen positions are saved and rebuilt when
 * the activity is recreated.
 */
package ibc.mobile.aispilot;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.LineString;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.TimeStamp;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import ibc.mobile.aispilot.adapters.AisAdapter;
import ibc.mobile.aispilot.adapters.InstalledMapsAdapter;
import ibc.mobile.aispilot.adapters.MapfilesAdapter;
import ibc.mobile.aispilot.adapters.RouteListAdapter;
import ibc.mobile.aispilot.adapters.RoutingListAdapter;
import ibc.mobile.aispilot.adapters.TrackListAdapter;
import ibc.mobile.aispilot.adapters.WayPointListAdapter;
import ibc.mobile.aispilot.adapters.ZipMapsAdapter;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.dialogs.AisExportDialogFragment;
import ibc.mobile.aispilot.dialogs.AisWiFiDialogFragment;
import ibc.mobile.aispilot.dialogs.ConfirmClearCacheDialogFragment;
import ibc.mobile.aispilot.dialogs.ConfirmClearSwapCacheDialogFragment;
import ibc.mobile.aispilot.dialogs.DatePickerDialogFragment;
import ibc.mobile.aispilot.dialogs.ImportKmlDialogFragment;
import ibc.mobile.aispilot.dialogs.MapfileDownloadDialogFragment;
import ibc.mobile.aispilot.dialogs.MarkerDialogFragment;
import ibc.mobile.aispilot.dialogs.NavPointDialogFragment;
import ibc.mobile.aispilot.dialogs.NavigationDialogFragment;
import ibc.mobile.aispilot.dialogs.NoticeDialogFragment;
import ibc.mobile.aispilot.dialogs.SharePositionDialogFragment;
import ibc.mobile.aispilot.dialogs.ShipDialogFragment;
import ibc.mobile.aispilot.dialogs.StartNavPointDialogFragment;
import ibc.mobile.aispilot.dialogs.TimePickerDialogFragment;
import ibc.mobile.aispilot.dialogs.TrackRecordedDialogFragment;
import ibc.mobile.aispilot.dialogs.TrackRecordingDeleteDialogFragment;
import ibc.mobile.aispilot.filters.FilterByFileExtension;
import ibc.mobile.aispilot.filters.FilterByFileExtensions;
import ibc.mobile.aispilot.filters.ValidAISFile;
import ibc.mobile.aispilot.filters.ValidGPXFile;
import ibc.mobile.aispilot.filters.ValidKMLFile;
import ibc.mobile.aispilot.filters.ValidMapFile;
import ibc.mobile.aispilot.fragments.AisFragment;
import ibc.mobile.aispilot.fragments.BaseMapFragment;
import ibc.mobile.aispilot.fragments.InfoFragment;
import ibc.mobile.aispilot.fragments.InstalledMapsFragment;
import ibc.mobile.aispilot.fragments.MapFragment;
import ibc.mobile.aispilot.fragments.RouteListFragment;
import ibc.mobile.aispilot.fragments.RoutingListFragment;
import ibc.mobile.aispilot.fragments.TrackListFragment;
import ibc.mobile.aispilot.fragments.WayPointListFragment;
import ibc.mobile.aispilot.fragments.ZipMapsFragment;
import ibc.mobile.aispilot.kml.KmlModel;
import ibc.mobile.aispilot.kml.LinePlacemarkModel;
import ibc.mobile.aispilot.kml.PlacemarkModel;
import ibc.mobile.aispilot.models.AisVesselModel;
import ibc.mobile.aispilot.overlay.SafeMarker;
import ibc.mobile.aispilot.parsers.GpxParser;
import ibc.mobile.aispilot.parsers.GpxRoutePoint;
import ibc.mobile.aispilot.routing.MeetingPoint;
import ibc.mobile.aispilot.routing.RoutingPoint;
import ibc.mobile.aispilot.services.LocationService;
import ibc.mobile.aispilot.utils.BuoyItem;
import ibc.mobile.aispilot.utils.CPACalc;
import ibc.mobile.aispilot.utils.Constants;
import ibc.mobile.aispilot.utils.CustomTypefaceSpan;
import ibc.mobile.aispilot.utils.FormatUtils;
import ibc.mobile.aispilot.utils.MapUtils;
import ibc.mobile.aispilot.utils.Point;
import ibc.mobile.aispilot.utils.Track;
import ibc.mobile.aispilot.utils.Vector;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

/**
 * ============================================================= 
 * iTrip - Main Activity
 * ============================================================= 
 */
public class ITripActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        AisWiFiDialogFragment.OnAisWifiConnectListener,
        MapFragment.OnMapFragmentListener,
        AisAdapter.OnAisRowListener,
        TrackRecordedDialogFragment.OnTrackRecordedListener,
        TrackListAdapter.OnTrackListListener,
        WayPointListAdapter.OnWayPointListListener,
        MarkerDialogFragment.OnMarkerDialogListener,
        NavPointDialogFragment.OnNavPointDialogListener,
        WayPointListFragment.OnWayPointListener,
        TrackListFragment.OnTrackListFragmentListener,
        RouteListAdapter.OnRouteListListener,
        RouteListFragment.OnRouteListFragmentListener,
        NavigationDialogFragment.OnNavigationMenuListener,
        StartNavPointDialogFragment.OnNavigationPointMenuListener,
        RoutingListAdapter.OnRoutingListListener,
        RightDrawerFragment.RightDrawerCallbacks,
        MapfilesAdapter.OnMapfilesListListener,
        ImportKmlDialogFragment.OnImportKmlListener,
        MapfileDownloadDialogFragment.OnMapfileDownloadListener,
        InstalledMapsAdapter.OnInstalledMapsListener,
        InstalledMapsFragment.OnInstalledMapsFragmentListener,
        ZipMapsAdapter.OnZipMapsListener,
        AisExportDialogFragment.OnAisExportListener,
        ZipMapsFragment.OnZipMapsFragmentListener,
        DatePickerDialogFragment.OnAisExportDatePickerListener,
        TimePickerDialogFragment.OnAisExportTimePickerListener,
        NoticeDialogFragment.NoticeDialogListener,
        SharePositionDialogFragment.OnSharePositionListener,
        ConfirmClearCacheDialogFragment.ConfirmClearCacheListener,
        ConfirmClearSwapCacheDialogFragment.ConfirmClearSwapListener {

    // Tags and keys used only inside this activity: the two navigation dialog tags and the KML
    // import dialog tag, the private preference file and key that hold the client name shown in
    // the toolbar, and the prefix of the photo file names that takePicture builds and
    // handleCameraPhoto reads back.
    private static final String
            ACTION_USB_PERMISSION = "ibc.mobile.aispilot.USB_PERMISSION",
            ITRIP_VALID_PREFS = "iTripValidPrefs",
            ITRIP_NAME = "nombre",
            NAVIGATION_DIALOG_TAG = "fragment_navigation_dialog",
            NAVIGATION_POINT_DIALOG_TAG = "fragment_navigation_point_dialog",
            IMPORT_KML_DIALOG_TAG = "fragment_import_kml_dialog",
            PHOTOPREFIX = "photo_";

    // Tags under which fragments and dialogs are added, so any class can find them with
    // findFragmentByTag. A lookup matches the exact string, so the tag given to a replace() call
    // and the tag used to find that fragment must be identical. Changing a value here changes both
    // sides at once.
    public static final String
            MAP_FRAGMENT_TAG = "fragment_map_tag",
            GRID_FRAGMENT_TAG = "fragment_grid_tag",
            TRACK_LIST_FRAGMENT_TAG = "fragment_track_list_tag",
            WAYPOINT_LIST_FRAGMENT_TAG = "fragment_waypoint_list_tag",
            ROUTE_LIST_FRAGMENT_TAG = "fragment_route_list_tag",
            MARKER_DIALOG_TAG = "fragment_marker_dialog",
            NAVPOINT_DIALOG_TAG = "fragment_navpoint_dialog",
            TRACK_RECORDED_DIALOG_TAG = "fragment_track_recorded_dialog",
            TRACK_RECORDING_DELETE_DIALOG_TAG = "fragment_track_recording_delete_dialog",
            AIS_FRAGMENT_TAG = "fragment_ais_tag",
            AIS_WIFI_DIALOG_TAG = "fragment_ais_wifi_dialog",
            AIS_EXPORT_DIALOG_TAG = "fragment_ais_export_dialog",
            DATE_PICKER_DIALOG_TAG = "fragment_date_picker_dialog",
            TIME_PICKER_DIALOG_TAG = "fragment_time_picker_dialog",
            ROUTING_FRAGMENT_TAG = "fragment_routing_tag",
            BASE_MAP_FRAGMENT_TAG = "fragment_base_map_tag",
            INSTALLED_MAP_FRAGMENT_TAG = "fragment_installed_map_tag",
            MAP_LIBRARY_FRAGMENT_TAG = "fragment_map_library_tag",
            MAP_CUSTOM_FRAGMENT_TAG = "fragment_map_custom_tag",
            ZIPS_MAP_FRAGMENT_TAG = "fragment_zips_map_tag",
            TILE_MAP_FRAGMENT_TAG = "fragment_tile_map_tag",
            ERROR_DIALOG_TAG = "fragment_error_dialog",
            INFO_DIALOG_TAG = "fragment_info_dialog",
            SHARE_POS_DIALOG_TAG = "fragment_share_pos_dialog",
            CONFIRM_CLEAR_CACHE_DIALOG_TAG = "fragment_confirm_clear_cache_dialog",
            CONFIRM_CLEAR_SWAP_DIALOG_TAG = "fragment_confirm_clear_swap_dialog";

    // Tag of the ship detail dialog; showAisShipDialog removes any fragment already under this tag
    // before it shows a new one, so at most one is added.
    public static final String
            SHIP_DIALOG_TAG = "fragment_ship_dialog";

    // Names of four private preference files and the keys kept in them: DAYNIGHT_SETTING holds
    // INVERT, BASEMAP_SETTING holds BASEMAP_TYPE and BASEMAP_TILE_COUNT, SHAREPOS_SETTING holds
    // SHAREPOS, SHARENAME and SHAREFIRST, and BRIGHTNESS_SETTING holds BRIGHTNESS_VALUE. The two
    // BROADCAST values are intent actions sent after the tile store is emptied or filled.
    public static final String
            DAYNIGHT_SETTING = "dayNightSetting",
            BASEMAP_SETTING = "baseMapSetting",
            SHAREPOS_SETTING = "sharePosSetting",
            BRIGHTNESS_SETTING = "brightnessSetting",
            BROADCAST_ADDED_TILES = "added_tiles",
            BROADCAST_CLEARED_TILES = "cleared_tiles",
            INVERT = "invert",
            BASEMAP_TYPE = "baseMapType",
            BASEMAP_TILE = "baseMapTile",
            BASEMAP_TILE_COUNT = "baseMapTileCount",
            SHAREPOS = "sharePos",
            SHARENAME = "shareName",
            SHAREFIRST = "shareFirst",
            BRIGHTNESS_VALUE = "brightnessValue";

    // Request codes for startActivityForResult, matched in onActivityResult. Each value must
    // differ from the others, because the switch there tells the returning activities apart only
    // by this number.
    private static final int
            REQUEST_TAKE_CODE = 1,
            SELECT_MAP_FILE = 0,
            SELECT_GPX_FILE = 3,
            SELECT_AIS_FILE = 4,
            SELECT_KML_FILE = 7,
            REQUEST_ENABLE_BT = 12,
            REQUEST_CONNECT_DEVICE_SECURE = 10,
            REQUEST_CONNECT_DEVICE_AIS = 11;

    // Keys of the instance-state bundle. onSaveInstanceState writes them and onCreate reads them
    // back when the activity is recreated, for example after a rotation or after the camera app
    // returns.
    private static final String
            BUNDLE_LAST_STAMP = "lastStamp",
            BUNDLE_PICTURE_PATH = "picturePath",
            BUNDLE_IMAGENAME = "imageName",
            BUNDLE_POIID = "poiId",
            BUNDLE_CURRENT_GPS_MODE = "currentGpsMode",
            BUNDLE_CURRENT_AIS_FILENAME = "currentAisFileName",
            BUNDLE_LOADING_BAR_VISIBILITY = "loadindBarVisibility",
            BUNDLE_SCREEN_OFFSET = "screenOffset",
            BUNDLE_NORTH_FIXED = "northFixed",
            BUNDLE_RINGS_ENABLED = "ringsEnabled",
            BUNDLE_TRUEMOTION_ENABLED = "trueMotionEnabled",
            BUNDLE_MMSI_WINDOWS = "mmsiWindows",
            BUNDLE_XPOS_WINDOWS = "xposWindows",
            BUNDLE_YPOS_WINDOWS = "yposWindows",
            BUNDLE_XTKBAR_VISIBLE = "xtkBarVisible";

    // Intent actions of USB broadcasts matched in mUsbReceiver; onResume registers them together
    // with three more USB actions written inline.
    public static final String
            ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED",
            ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";

    // Set by the first back press on the map and cleared by a delayed task 2000 ms later, so only
    // a second press inside that window leaves the app.
    private boolean
            doubleBackToExitPressedOnce = false;

    // Display filters that the start*FilePicker methods hand to FilePicker, one for each kind of
    // file a picker is opened for.
    private static final FileFilter
            FILE_FILTER_EXTENSION_MAP = new FilterByFileExtension(".map"),
            FILE_FILTER_EXTENSION_GPX = new FilterByFileExtension(".gpx"),
            FILE_FILTER_EXTENSION_KML_KMZ = new FilterByFileExtensions(new String[] {".kml", ".kmz"}),
            FILE_FILTER_EXTENSION_AIS = new FilterByFileExtension(".ais");

    // Static and public, so these collections belong to the process rather than to one activity
    // instance and outlive recreation; they start as null here.
    public static List<SafeMarker>
            buoyArray = null;

    public static List<BuoyItem>
            buoyItems = null;

    // Process-wide bitmap map keyed by name. It is a ConcurrentHashMap, so background threads and
    // the UI thread can read and write it without any extra locking.
    public static Map<String, Bitmap>
            imagesMap = new ConcurrentHashMap<String, Bitmap>();

    // lastStamp is the time string of the last photo request and names its file; picturePath is
    // that file's absolute path; selectedKml holds a picked KML path between onActivityResult and
    // onResumeFragments. lastStamp and picturePath are saved in instance state, so a camera round
    // trip that recreates the activity keeps them.
    private String
            lastStamp,
            picturePath,
            selectedKml = null;

    // Menu captured in onCreateOptionsMenu and onPrepareOptionsMenu. updateGpsModeMenu,
    // updateRecMenu and updateNavMenu dereference it, so they must not run before the options menu
    // has been created.
    private Menu
            mainMenu;

    // Bar shown while long work runs; its visibility is saved in instance state and shown again in
    // onCreate.
    private ProgressBar
            loadingBar;

    // Content frame that every drawer selection replaces, and the anchor view passed to
    // showAtLocation for the AIS popup windows.
    private FrameLayout
            container;

    // True only between onServiceConnected and either onServiceDisconnected or the unbind in
    // onDestroy. Many calls to mService check it first, because binding completes asynchronously
    // after bindService returns.
    private boolean
            mBound = false;

    // Service object handed over by the local binder in mConnection; it stays null until the first
    // connection.
    private LocationService
            mService;

    /**
     * Fragment managing the behaviors, interactions and presentation of
     * the navigation drawer.
     */
    private NavigationDrawerFragment
            mNavigationDrawerFragment;

    // Right drawer holding the display toggles and the track, waypoint and route lists; its
    // callbacks arrive in onRightDrawerItemSelected and the on*Click toggle handlers further down.
    private RightDrawerFragment
            mRightDrawerFragment;

    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    // Default Bluetooth adapter, or null on hardware without Bluetooth; launchBluetoothIntent
    // checks through it whether Bluetooth is switched on.
    private BluetoothAdapter mBtAdapter;
    private UsbDevice device;
    private UsbManager usbManager;
    // Which Bluetooth source was asked for: 0 for the GPS mode, 1 for the AIS mode. It is stored
    // before the enable-Bluetooth request so that its result can continue with the right device
    // request.
    private int btType = 0;
    // Mode the service was last switched to from this activity, one of the
    // LocationService.GPS_MODE_* values. It picks the menu title and is saved in instance state.
    private int currentGpsMode = LocationService.GPS_MODE_GPSINT;
    // Path of the AIS file last chosen for simulation; an empty string until one is picked or
    // played.
    private String currentAisFileName = "";
    // Open AIS popup windows keyed by MMSI. An entry survives hideAisWindows and is removed only
    // by dismissAisWindow. Each window's content view carries its last screen position as an
    // int[2] tag.
    private Map<Integer,PopupWindow> shipWindows = new ConcurrentHashMap<Integer, PopupWindow>();

    // Display toggles flipped by the right drawer handlers and saved in instance state. All start
    // false, which onCreate relies on when it restores them by calling each handler once.
    public boolean northFixed = false;
    public boolean screenOffset = false;
    public boolean xtkBarVisible = false;
    public boolean trueMotionEnabled = false;
    public boolean ringsEnabled = false;
    // Wrappers over four private preference files, created in onCreate; each put is followed by
    // save() so the value is written.
    private PreferencesFacade dayNightPrefs, baseMapPrefs, sharePosPrefs, brightnessPrefs;
    // Brightness popup currently open, kept so a new tap can cancel it before building another.
    private Dialog brightnessDialog;
    // Default shared preferences, read here for the measureUnit setting used when distances and
    // speeds are formatted.
    private SharedPreferences preferences;
    private MapFragment mapFrag = null;

    // Fills and returns a new MemoryInfo from ActivityManager with the system's current memory
    // figures; nothing is cached between calls.
    public ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    // Builds the screen, restores saved state and starts the service. The mapsforge graphic
    // factory is created before the layout is inflated, so map views inside it can use it. When a
    // bundle is present the display toggles are restored by switching the drawer button and
    // calling the matching handler once; since the fields start false, one call flips each to
    // true.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidGraphicFactory.createInstance(getApplication());
        setContentView(R.layout.activity_itrip);

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Each PreferencesFacade wraps its own private file, so keys inside them cannot clash with
        // the default preferences or with each other.
        dayNightPrefs = new AndroidPreferences(getSharedPreferences(DAYNIGHT_SETTING, Context.MODE_PRIVATE));
        baseMapPrefs = new AndroidPreferences(getSharedPreferences(BASEMAP_SETTING, Context.MODE_PRIVATE));
        sharePosPrefs = new AndroidPreferences(getSharedPreferences(SHAREPOS_SETTING, Context.MODE_PRIVATE));
        brightnessPrefs = new AndroidPreferences(getSharedPreferences(BRIGHTNESS_SETTING, Context.MODE_PRIVATE));

        // Applies the stored brightness as soon as the window exists, falling back to 0.6 when
        // nothing has been saved.
        resetBrightness();

        container = (FrameLayout) findViewById(R.id.container);
        loadingBar = (ProgressBar)findViewById(R.id.loadingBar);
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mRightDrawerFragment = (RightDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.right_drawer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView sufTextView = (TextView) toolbar.findViewById(R.id.sufTextView);
        TextView posTextView = (TextView) toolbar.findViewById(R.id.posTextView);

        SpannableString str_suf1 = new SpannableString(getResources().getString(R.string.app_name_suf));
        // The toolbar title is two text views, the suffix set in the bundled bold font and the
        // other part in the bundled regular font, each span covering the whole string.
        str_suf1.setSpan(new CustomTypefaceSpan("SourceSansProBold", Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.bold.ttf")), 0, str_suf1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString str_pos1 = new SpannableString(getResources().getString(R.string.app_name_pos));
        // Only when the app_name_key resource is "itrip", a client name read from
        // ITRIP_VALID_PREFS is appended after " - "; when the stored name is empty the text stays
        // the plain name part.
        if (getResources().getString(R.string.app_name_key).equals("itrip")) {
            String clientName = new AndroidPreferences(getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE)).getString(ITRIP_NAME, "");
            str_pos1 = new SpannableString(getResources().getString(R.string.app_name_pos) + (!clientName.equals("")?" - " + clientName:""));
        }
        str_pos1.setSpan(new CustomTypefaceSpan("SourceSansProRegular", Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf")), 0, str_pos1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sufTextView.setText(str_suf1);
        posTextView.setText(str_pos1);

        setSupportActionBar(toolbar);
        // Sin titulo por el customView del navbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // mTitle keeps the activity title for restoreActionBar, even though the toolbar hides
        // titles until that method switches them on.
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

        // Set up the right drawer.
        mRightDrawerFragment.setUp(
                R.id.right_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Syncs the invert switch with the saved day/night preference on every creation, since
        // that value lives in a preference file, not in the instance bundle.
        mRightDrawerFragment.switchInvertButton(isInvertEnabled());

        // A bundle is present only when the activity is being recreated; a fresh start skips all
        // of this restoring.
        if (savedInstanceState!=null) {
            MarkerDialogFragment markerDialogFragment = (MarkerDialogFragment)getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
            // The marker dialog itself is restored by the fragment manager; here only its photo
            // name is put back, and only when the saved point id is 0, meaning a point not yet
            // stored.
            if (markerDialogFragment!=null && savedInstanceState.containsKey(BUNDLE_IMAGENAME) && savedInstanceState.containsKey(BUNDLE_POIID)) {
                String imageName = savedInstanceState.getString(BUNDLE_IMAGENAME);
                Integer poiId = savedInstanceState.getInt(BUNDLE_POIID);
                if (imageName!=null && poiId==0)
                    markerDialogFragment.setImageName(imageName);
            }
            // These values come from onSaveInstanceState, which writes all of them on every save.
            this.picturePath = savedInstanceState.getString(BUNDLE_PICTURE_PATH);
            this.lastStamp = savedInstanceState.getString(BUNDLE_LAST_STAMP);
            this.currentGpsMode = savedInstanceState.getInt(BUNDLE_CURRENT_GPS_MODE);
            currentAisFileName = savedInstanceState.getString(BUNDLE_CURRENT_AIS_FILENAME);

            // Si estaba funcionando restaurar loading
            if (savedInstanceState.getBoolean(BUNDLE_LOADING_BAR_VISIBILITY)) {
                showLoadingBar();
            }

            // Si habia ventanas AIS abiertas
            if (savedInstanceState.containsKey(BUNDLE_MMSI_WINDOWS)) {
                final int[] mmsiArray = savedInstanceState.getIntArray(BUNDLE_MMSI_WINDOWS);
                final int[] xArray = savedInstanceState.getIntArray(BUNDLE_XPOS_WINDOWS);
                final int[] yArray = savedInstanceState.getIntArray(BUNDLE_YPOS_WINDOWS);
                container.post(new Runnable() {
                    public void run() {
                        reCreateAisWindows(mmsiArray, xArray, yArray);
                    }
                });
            }

            // Each block sets the drawer button and calls the same handler a tap would; with the
            // field starting false, that single call turns it true and applies its effect, such as
            // rebuilding the map.
            if (savedInstanceState.getBoolean(BUNDLE_NORTH_FIXED)) {
                mRightDrawerFragment.switchNorthFixedButton(true);
                onNorthFixedClick();
            }

            if (savedInstanceState.getBoolean(BUNDLE_SCREEN_OFFSET)) {
                mRightDrawerFragment.switchScreenOffsetButton(true);
                onScreenOffsetClick();
            }

            if (savedInstanceState.getBoolean(BUNDLE_XTKBAR_VISIBLE)) {
                mRightDrawerFragment.switchXtkBarButton(true);
                onXtkBarClick();
            }

            if (savedInstanceState.getBoolean(BUNDLE_TRUEMOTION_ENABLED)) {
                mRightDrawerFragment.switchTrueMotionButton(true);
                onTrueMotionClick();
            }

            if (savedInstanceState.getBoolean(BUNDLE_RINGS_ENABLED)) {
                mRightDrawerFragment.switchRingsButton(true);
                onRingsClick();
            }
        }

        // Runs on every creation; bindLocationService does nothing while a connection already
        // exists.
        bindLocationService();

        // First run only: SHAREFIRST stays false until this block saves it true, so position
        // sharing is switched on by default and the sharing dialog opens once for the user to
        // confirm or change it.
        if (!sharePosPrefs.getBoolean(SHAREFIRST,false)) {
            sharePosPrefs.putBoolean(SHAREPOS, true);
            sharePosPrefs.putBoolean(SHAREFIRST,true);
            sharePosPrefs.save();
            openSharePosDialog();
        }
    }

    public void showLoadingBar() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    public void hideLoadingBar() {
        loadingBar.setVisibility(View.GONE);
    }

    // Read by onSaveInstanceState to carry the bar's state across recreation.
    public boolean isLoadingBarVisible() {
        return (loadingBar.getVisibility()==View.VISIBLE);
    }

    // Adds nothing to the default; saved values are read in onCreate from the same bundle.
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Syncs the drawer toggle icon after state has been restored, so it matches a drawer that was
    // left open.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mNavigationDrawerFragment.getDrawerToggle().syncState();
    }

    // Both drawer helpers do nothing when the right drawer fragment is missing.
    public void openRightDrawer() {
        if (this.mRightDrawerFragment!=null)
            this.mRightDrawerFragment.openDrawer();
    }

    public void closeRightDrawer() {
        if (this.mRightDrawerFragment!=null)
            this.mRightDrawerFragment.closeDrawer();
    }

    // Window-level override: screenBrightness between 0 and 1 applies only while this window is in
    // front, and the system brightness setting is not changed. The 0.6 default matches the default
    // read in onBrightnessClick.
    private void resetBrightness() {
        float val = brightnessPrefs.getFloat(BRIGHTNESS_VALUE, 0.6F);
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = val;
        getWindow().setAttributes(layout);
    }

    // Receivers registered here are removed in onPause, so download completions and USB events
    // that arrive while the activity is paused are not handled by them.
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, filter);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(ACTION_USB_PERMISSION_GRANTED);
        filter1.addAction("com.felhr.usbservice.NO_USB");
        filter1.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter1.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter1.addAction(ACTION_USB_PERMISSION_NOT_GRANTED);
        // This filter holds the five actions mUsbReceiver switches on; an action added to that
        // switch needs to be added here as well to be received.
        registerReceiver(mUsbReceiver, filter1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadReceiver);
        unregisterReceiver(mUsbReceiver);
    }

    // Clears the pending mark of a finished download: rows in both the map table and the tile map
    // table whose download_id equals the broadcast id get download_id 0. Without the extra the id
    // is -1, so only rows holding -1 would match. A visible map then reloads its layers, or a
    // visible base map screen reloads its download list.
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            ContentValues values = new ContentValues();
            values.put("download_id", 0);
            getContentResolver().update(IbcProvider.MAP_URI, values, "download_id = ?",
                    new String[] { downloadId.toString() });
            getContentResolver().update(IbcProvider.TILEMAP_URI, values, "download_id = ?",
                    new String[] { downloadId.toString() });
            MapFragment mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
            if (mapFragment!=null && mapFragment.isVisible())
                mapFragment.refreshMapLayers();
            BaseMapFragment baseMapFragment = (BaseMapFragment)getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
            if (baseMapFragment!=null && baseMapFragment.isVisible())
                baseMapFragment.refreshDownloadMapList();
        }
    };

    // Registers the two receivers that listen to the service, starts the service so it keeps
    // running after an unbind, and binds to it. mBound turns true only later, in
    // onServiceConnected.
    private void bindLocationService() {
        if (!mBound) {
            // Iniciar servicio tracking
            Intent gpsIntent = new Intent(this, LocationService.class);
            this.registerReceiver(this.locationReceiver, new IntentFilter("location_update"));
            this.registerReceiver(this.goalReceiver, new IntentFilter("goal_update"));
            this.startService(gpsIntent);
            bindService(gpsIntent, this.mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // Saves toggles, GPS mode, AIS file, photo path and stamp, then the open marker dialog's point
    // id and image name, and finally the keys and positions of open AIS windows.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_CURRENT_GPS_MODE, this.currentGpsMode);
        outState.putString(BUNDLE_CURRENT_AIS_FILENAME, this.currentAisFileName);
        outState.putBoolean(BUNDLE_LOADING_BAR_VISIBILITY, isLoadingBarVisible());
        outState.putBoolean(BUNDLE_NORTH_FIXED, this.northFixed);
        outState.putBoolean(BUNDLE_SCREEN_OFFSET, this.screenOffset);
        outState.putBoolean(BUNDLE_XTKBAR_VISIBLE, this.xtkBarVisible);
        outState.putBoolean(BUNDLE_TRUEMOTION_ENABLED, this.trueMotionEnabled);
        outState.putBoolean(BUNDLE_RINGS_ENABLED, this.ringsEnabled);
        outState.putString(BUNDLE_PICTURE_PATH, this.picturePath);
        outState.putString(BUNDLE_LAST_STAMP, this.lastStamp);

        // Si hay un marker en edicion, guardar el nombre de imagen
        MarkerDialogFragment markerDialogFragment = (MarkerDialogFragment)getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
        // The point id is saved beside the image name so onCreate can tell a point not yet stored
        // (0) from an existing one.
        if (markerDialogFragment!=null) {
            outState.putInt(BUNDLE_POIID, markerDialogFragment.getPoiId());
            outState.putString(BUNDLE_IMAGENAME, markerDialogFragment.getImageName());
        }

        // Si hay ventanas AIS visibles, guardar sus mmsi y ubicaciones
        if (shipWindows!=null && shipWindows.size()>0) {
            int[] mmsiArray = new int[shipWindows.size()];
            int[] xArray = new int[shipWindows.size()];
            int[] yArray = new int[shipWindows.size()];
            int i = 0;
            for (Map.Entry<Integer, PopupWindow> entry : shipWindows.entrySet()) {
                mmsiArray[i] = entry.getKey();
                // The tag is the int[2] written in createAisWindow, reCreateAisWindows and on
                // every drag release.
                int[] location = (int[])entry.getValue().getContentView().getTag();
                xArray[i] = location[0];
                yArray[i] = location[1];
                i++;
            }
            outState.putIntArray(BUNDLE_MMSI_WINDOWS, mmsiArray);
            outState.putIntArray(BUNDLE_XPOS_WINDOWS, xArray);
            outState.putIntArray(BUNDLE_YPOS_WINDOWS, yArray);
        }
    }

    // Undoes bindLocationService: removes its two receivers and unbinds if still bound. A service
    // started with startService keeps running after the unbind; onBackPressed stops it explicitly
    // when the user leaves.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.locationReceiver);
        unregisterReceiver(this.goalReceiver);
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Recibe las actualizaciones de location del servicio.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBound) {
                try {
                    if (mService.getLocation()!=null) {
                        Location location = mService.getLocation();
                        new LatLong(location.getLatitude(), location.getLongitude());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Detecta cuando hay que destacar un punto de la ruta activa.
     * Recibe el indice del punto dentro de la lista de las rutas
     */
    private final BroadcastReceiver goalReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (mBound) {
                try {
                    RoutingPoint point = mService.getRoutingList().get(intent.getIntExtra("routeIndex", 0));
                    MapFragment mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                    if (mapFragment!=null && mapFragment.isVisible())
                        mapFragment.showBubbleOnRoutePoint(point);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    };

    // Reports USB state with short toasts. On USB_DISCONNECTED, and only while bound, the service
    // falls back to the internal GPS and the menu title and the map's AIS bar follow.
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION_GRANTED: // USB PERMISSION GRANTED
                    Toast.makeText(context, "USB Ready", Toast.LENGTH_SHORT).show();
                    break;
                case ACTION_USB_PERMISSION_NOT_GRANTED: // USB PERMISSION NOT GRANTED
                    Toast.makeText(context, "USB Permission not granted", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case "com.felhr.usbservice.NO_USB": // NO USB CONNECTED
                    Toast.makeText(context, "No USB connected", Toast.LENGTH_SHORT).show();
                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
                    Toast.makeText(context, "USB disconnected", Toast.LENGTH_SHORT).show();
                    if (mBound) {
                        mService.startGpsModeGpsInt();
                        currentGpsMode = LocationService.GPS_MODE_GPSINT;
                        updateGpsModeMenu();
                        updateMapAisBarVisibility();
                    }
                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                    Toast.makeText(context, "USB device not supported", Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // We've bound to LocationService, cast the IBinder and get LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) iBinder;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    // Copies the app's database file into APP_FOLDER as aispilot.db, creating that folder first,
    // in 1024-byte chunks; an IOException is printed and the copy stops at that point.
    private void exportDatabase() {
        try {
            InputStream myInput = new FileInputStream(new File("/data/data/ibc.mobile.aispilot/databases/aispilot.db"));
            new File(Constants.APP_FOLDER).mkdirs();
            OutputStream myOutput = new FileOutputStream(new File(Constants.APP_FOLDER, "aispilot.db"));

            byte[] buffer = new byte[1024];
            int length;

            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // On the visible map, the first press shows a toast and arms the flag; a second press within
    // 2000 ms pauses the map, stops LocationService, finishes through super and kills the process.
    // On any other screen, back returns to the map instead of leaving.
    @Override
    public void onBackPressed() {
        // Si el fragment visible actual es el Map confirmar salida pulsando dos veces
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag!=null && mapFrag.isVisible()) {
            if (doubleBackToExitPressedOnce) {
                if (mapFrag!=null && mapFrag.isVisible())
                    mapFrag.onPause();

                // Detener servicios de segundo plano
                stopService(new Intent(this, LocationService.class));

                // Salida
                super.onBackPressed();
                // Ending the process also drops static state such as imagesMap and buoyItems, so
                // the next launch starts with them empty.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.msg_press_back_again), Toast.LENGTH_SHORT).show();

            // The Handler is created on the main thread and uses its looper, so the reset runs on
            // the UI thread 2000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        // En otro caso ir al map
        } else {
            // executePendingTransactions runs pending commits now, such as the replace that
            // selectItem leads to, so the map is in place when this returns.
            mNavigationDrawerFragment.selectItem(0);
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    // Removes every content fragment except the map, one commit per tag; tags not present are
    // skipped. Commits are asynchronous and take effect on a later pass of the main loop.
    public void removeFragments() {
        Fragment gridFrag = getSupportFragmentManager().findFragmentByTag(GRID_FRAGMENT_TAG);
        if (gridFrag!=null)
            getSupportFragmentManager().beginTransaction().remove(gridFrag).commit();
        Fragment aisFrag = getSupportFragmentManager().findFragmentByTag(AIS_FRAGMENT_TAG);
        if (aisFrag!=null)
            getSupportFragmentManager().beginTransaction().remove(aisFrag).commit();
        Fragment routingFrag = getSupportFragmentManager().findFragmentByTag(ROUTING_FRAGMENT_TAG);
        if (routingFrag!=null)
            getSupportFragmentManager().beginTransaction().remove(routingFrag).commit();
        Fragment baseMapFrag = getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if (baseMapFrag!=null)
            getSupportFragmentManager().beginTransaction().remove(baseMapFrag).commit();
        Fragment trackListFrag = getSupportFragmentManager().findFragmentByTag(TRACK_LIST_FRAGMENT_TAG);
        if (trackListFrag!=null)
            getSupportFragmentManager().beginTransaction().remove(trackListFrag).commit();
        Fragment poiListFrag = getSupportFragmentManager().findFragmentByTag(WAYPOINT_LIST_FRAGMENT_TAG);
        if (poiListFrag!=null)
            getSupportFragmentManager().beginTransaction().remove(poiListFrag).commit();
        Fragment routeListFrag = getSupportFragmentManager().findFragmentByTag(ROUTE_LIST_FRAGMENT_TAG);
        if (routeListFrag!=null)
            getSupportFragmentManager().beginTransaction().remove(routeListFrag).commit();
    }

    // Maps drawer positions to content: 0 map, 1 info grid, 2 AIS list, 3 routing list, 4 base
    // maps; any other position gets a placeholder numbered position + 1. The right drawer's
    // selection is cleared so that only one drawer shows a checked item.
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (position) {
            case 0:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, MapFragment.newInstance(), MAP_FRAGMENT_TAG)
                        .commit();
                break;
            case 1:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, InfoFragment.newInstance(), GRID_FRAGMENT_TAG)
                        .commit();
                break;
            case 2:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, AisFragment.newInstance(), AIS_FRAGMENT_TAG)
                        .commit();
                break;
            case 3:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, RoutingListFragment.newInstance(), ROUTING_FRAGMENT_TAG)
                        .commit();
                break;
            case 4:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, BaseMapFragment.newInstance(), BASE_MAP_FRAGMENT_TAG)
                        .commit();
                break;
            default:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                        .commit();
                break;
        }

        if (mRightDrawerFragment!=null)
            mRightDrawerFragment.uncheckAll();
    }

    // Right drawer positions: 0 tracks, 1 waypoints, 2 routes, anything else a placeholder; the
    // left drawer is unchecked in turn.
    @Override
    public void onRightDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (position) {
            case 0:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, TrackListFragment.newInstance(), TRACK_LIST_FRAGMENT_TAG)
                        .commit();
                break;
            case 1:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, WayPointListFragment.newInstance(), WAYPOINT_LIST_FRAGMENT_TAG)
                        .commit();
                break;
            case 2:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, RouteListFragment.newInstance(), ROUTE_LIST_FRAGMENT_TAG)
                        .commit();
                break;
            default:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                        .commit();
                break;
        }
        mNavigationDrawerFragment.uncheckAll();
    }

    // Called by PlaceholderFragment with its section number, which is the drawer position + 1; for
    // example 3 selects the AIS title. Numbers outside 1 to 5 leave mTitle unchanged.
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_map);
                break;
            case 2:
                mTitle = getString(R.string.title_boxes);
                break;
            case 3:
                mTitle = getString(R.string.title_ais);
                break;
            case 4:
                mTitle = getString(R.string.title_layers);
                break;
            case 5:
                mTitle = getString(R.string.title_routing);
                break;
        }
    }

    // Switches the title back on and shows mTitle; setNavigationMode is deprecated, hence the
    // suppression.
    @SuppressWarnings("deprecation")
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    // Keeps the menu so the update*Menu helpers can change its items later.
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        mainMenu = menu;
        getMenuInflater().inflate(R.menu.itrip, menu);
        return true;
    }

    // Runs each time the menu is prepared: the PDF item is shown only for the itrip key, then the
    // GPS mode title, record icon and navigation items are brought in line with the service.
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        mainMenu = menu;

        // Habilitar determinantes
        if (getResources().getString(R.string.app_name_key).equals("itrip")) {
            MenuItem detMenu = menu.findItem(R.id.action_determinantes);
            if (detMenu!=null)
                detMenu.setVisible(true);
        }

        updateGpsModeMenu();
        updateRecMenu();
        updateNavMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    // Returns true for every item it handles; items that need the service do nothing while unbound
    // but still report as handled.
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_ais_export:
                AisExportDialogFragment.newInstance().show(getSupportFragmentManager(), AIS_EXPORT_DIALOG_TAG);
                return true;

            // Opens a bundled PDF if it exists in DOCS_FOLDER. Before Android N a file URI is
            // passed; from N on, a FileProvider content URI with read and write grants, since file
            // URIs leaving the app throw there. With no PDF viewer installed a toast is shown.
            case R.id.action_determinantes:
                File file = new File(Constants.DOCS_FOLDER, "determinantes.pdf");
                if (file.exists()) {
                    Uri path;
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        path = Uri.fromFile(file);
                    else
                        path = FileProvider.getUriForFile(this, "ibc.mobile.aispilot.provider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "Ninguna aplicación disponible para abrir el documento PDF!", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            // Each GPS mode item switches the service, records the mode, then updates the menu
            // title and the map's AIS bar.
            case R.id.action_gps_mode_gpsint:
                if (mBound) {
                    mService.startGpsModeGpsInt();
                    currentGpsMode = LocationService.GPS_MODE_GPSINT;
                    updateGpsModeMenu();
                    updateMapAisBarVisibility();
                }
                return true;
            // Bluetooth modes go through the device list first; type 0 is the GPS receiver and
            // type 1 the AIS receiver.
            case R.id.action_gps_mode_bluetooth:
                if (mBound)
                    launchBluetoothIntent(0);
                return true;
            case R.id.action_gps_mode_ais_wifi:
                if (mBound)
                    AisWiFiDialogFragment.newInstance().show(getSupportFragmentManager(), AIS_WIFI_DIALOG_TAG);
                return true;
            case R.id.action_gps_mode_ais_bt:
                if (mBound)
                    launchBluetoothIntent(1);
                return true;
            case R.id.action_gps_mode_ais_usb:
                if (mBound) {
                    mService.startGpsModeAisUsb();
                    currentGpsMode = LocationService.GPS_MODE_AIS_USB;
                    updateGpsModeMenu();
                    updateMapAisBarVisibility();
                }
                return true;
            // Simulation needs an AIS file, so the mode changes only after one is picked, in
            // onActivityResult.
            case R.id.action_gps_mode_aissim:
                if (mBound)
                    startAisFilePicker();
                return true;
            case R.id.action_map_file:
                this.startMapFilePicker();
                return true;
            case R.id.action_gpx:
                this.startGpxFilePicker();
                return true;
            // Both KML items open the same picker; whether points, lines or both are imported is
            // settled later by showImportKmlDialog, from the list on screen.
            case R.id.action_kml_points:
                this.startKMLFilePicker();
                return true;
            case R.id.action_kml_tracks:
                this.startKMLFilePicker();
                return true;
            case R.id.action_nav_routes:
                mRightDrawerFragment.selectItem(2);
                return true;
            case R.id.action_nav_routing:
                mNavigationDrawerFragment.selectItem(3);
                return true;
            case R.id.action_nav_stop:
                stopNavigation();
                return true;
            // Toggles recording. Starting adds the tracking layer to a visible map. Stopping reads
            // the track id and vessel name first, then stops, removes the layer and opens the
            // recorded-track dialog with those two values.
            case R.id.action_rec_track:
                if (mBound) {
                    if (!mService.isTracking()) {
                        mService.startTracking();
                        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                        if (mapFrag!=null && mapFrag.isVisible()) {
                            mapFrag.addTrackingLayer();
                        }
                        Toast.makeText(this, getResources().getString(R.string.msg_start_track), Toast.LENGTH_SHORT).show();
                    } else {
                        Integer trackId = mService.getTrackId();
                        String vesselName = mService.getVesselName();
                        mService.stopTracking();
                        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                        if (mapFrag!=null && mapFrag.isVisible()) {
                            mapFrag.removeTrackingLayer();
                        }
                        TrackRecordedDialogFragment.newInstance(trackId, vesselName).show(getSupportFragmentManager(), TRACK_RECORDED_DIALOG_TAG);
                    }
                    updateRecMenu();
                }
                return true;
            case R.id.action_settings:
                // Launch Settings Activity
                Intent intent2 = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent2);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onRouteListButtonClick() {
        mRightDrawerFragment.selectItem(2);
    }

    // Remembers the type, then either asks the system to turn Bluetooth on (continuing in
    // onActivityResult under REQUEST_ENABLE_BT) or opens the device list at once with that type's
    // request code. Types other than 0 and 1 start nothing.
    private void launchBluetoothIntent(int _type) {
        this.btType = _type;
        if (!mBtAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            Intent serverIntent = new Intent(getApplicationContext(), BluetoothGPSList.class);
            if(btType==0)
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            else if (btType==1)
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_AIS);
        }
    }

    // Goes through runOnUiThread, which runs at once on the main thread and posts otherwise. A
    // mode not listed here leaves the title unchanged.
    private void updateGpsModeMenu() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                switch (currentGpsMode) {
                    case LocationService.GPS_MODE_GPSINT:
                        mainMenu.findItem(R.id.action_gps_mode).setTitle(getResources().getString(R.string.gps_mode_gpsint_abr));
                        break;
                    case LocationService.GPS_MODE_BLUETOOTH:
                        mainMenu.findItem(R.id.action_gps_mode).setTitle(getResources().getString(R.string.gps_mode_bluetooth_abr));
                        break;
                    case LocationService.GPS_MODE_AIS_WIFI:
                        mainMenu.findItem(R.id.action_gps_mode).setTitle(getResources().getString(R.string.gps_mode_ais_wifi_abr));
                        break;
                    case LocationService.GPS_MODE_AIS_USB:
                        mainMenu.findItem(R.id.action_gps_mode).setTitle(getResources().getString(R.string.gps_mode_ais_usb_abr));
                        break;
                    case LocationService.GPS_MODE_AIS_BT:
                        mainMenu.findItem(R.id.action_gps_mode).setTitle(getResources().getString(R.string.gps_mode_ais_bt_abr));
                        break;
                    case LocationService.GPS_MODE_AISSIM:
                        mainMenu.findItem(R.id.action_gps_mode).setTitle(getResources().getString(R.string.gps_mode_aissim_abr));
                        break;
                }
            }
        });
    }

    // The record icon shows the active drawable only while bound and tracking; an unbound service
    // counts as not tracking.
    private void updateRecMenu() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (mBound) {
                    if (!mService.isTracking())
                        mainMenu.findItem(R.id.action_rec_track).setIcon(getResources().getDrawable(R.drawable.menu_rec));
                    else
                        mainMenu.findItem(R.id.action_rec_track).setIcon(getResources().getDrawable(R.drawable.menu_rec_active));
                } else
                    mainMenu.findItem(R.id.action_rec_track).setIcon(getResources().getDrawable(R.drawable.menu_rec));
            }
        });
    }

    // The navigation icon and the stop item follow the service's routing state; unbound is treated
    // as not routing, which hides the stop item.
    private void updateNavMenu() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (mBound) {
                    if (!mService.isRouting()) {
                        mainMenu.findItem(R.id.action_nav).setIcon(getResources().getDrawable(R.drawable.nav_icon));
                        mainMenu.findItem(R.id.action_nav_stop).setVisible(false);
                    } else {
                        mainMenu.findItem(R.id.action_nav).setIcon(getResources().getDrawable(R.drawable.nav_icon_activated));
                        mainMenu.findItem(R.id.action_nav_stop).setVisible(true);
                    }
                } else {
                        mainMenu.findItem(R.id.action_nav).setIcon(getResources().getDrawable(R.drawable.nav_icon));
                        mainMenu.findItem(R.id.action_nav_stop).setVisible(false);
                }
            }
        });
    }

    // FilePicker filters are set through static methods, so they stay until the next picker
    // replaces them; every start*FilePicker sets both filters before launching.
    private void startAisFilePicker() {
        FilePicker.setFileDisplayFilter(FILE_FILTER_EXTENSION_AIS);
        FilePicker.setFileSelectFilter(new ValidAISFile());
        Intent i = new Intent(getApplicationContext(), FilePicker.class);
        startActivityForResult(i, SELECT_AIS_FILE);
    }

    // Both helpers act on the map only while it is on screen.
    private void updateMapAisBarVisibility() {
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag!=null && mapFrag.isVisible())
            mapFrag.updateAisBarVisibility();
    }

    private void setMapAisPlayTextView(String _text) {
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag!=null && mapFrag.isVisible())
            mapFrag.setAisPlayTextView(_text);
    }

    // Dispatches results by request code. File pickers return the chosen path in the selectedFile
    // extra; Bluetooth device results also need the service to be bound.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case SELECT_MAP_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    // Both a data intent and a non-null path are required; a picker that returns
                    // without a path is ignored.
                    if(data!=null && data.getStringExtra("selectedFile")!=null) {
                        // El pikcer devuelve el filepath seleccionado mediante intent
                        String filePath = data.getStringExtra("selectedFile");
                        // Copiar mapa
                        CopyMapTask copyMapTask = new CopyMapTask();
                        // The copy runs off the main thread; the map row is inserted only when it
                        // succeeds.
                        copyMapTask.execute(filePath);
                    }
                }
                break;
            case REQUEST_TAKE_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    handleCameraPhoto();
                }
                break;
            case SELECT_GPX_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    if(data!=null && data.getStringExtra("selectedFile")!=null) {
                        // El pikcer devuelve el filepath seleccionado mediante intent
                        String filePath = data.getStringExtra("selectedFile");
                        File targetFile = new File(filePath);
                        if (targetFile!=null) {
                            // The flags are waypoints, tracks, routes in that order, so only
                            // routes are imported from the picked GPX file.
                            GpxLoader gpxLoader = new GpxLoader(false, false, true);
                            gpxLoader.execute(filePath);
                        }
                    }
                }
                break;
            case SELECT_KML_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    if(data!=null && data.getStringExtra("selectedFile")!=null) {
                        // Only stored here; the import dialog is shown from onResumeFragments,
                        // because during onActivityResult the fragment state may still be saved
                        // and a dialog commit could fail.
                        selectedKml = data.getStringExtra("selectedFile");
                    }
                }
                break;
            case SELECT_AIS_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    if(data!=null && data.getStringExtra("selectedFile")!=null) {
                        // The path is kept even while unbound, so getCurrentAisFileName reports
                        // it.
                        currentAisFileName = data.getStringExtra("selectedFile");
                        if (mBound) {
                            // The loading bar and a buffering label appear before the service
                            // starts the simulation.
                            showLoadingBar();
                            setMapAisPlayTextView(getResources().getString(R.string.label_buffering));
                            mService.startGpsModeAisSim(currentAisFileName, 0);
                            currentGpsMode = LocationService.GPS_MODE_AISSIM;
                            updateGpsModeMenu();
                            updateMapAisBarVisibility();
                        }
                    }
                }
                break;
            // Bluetooth device results act only when the device list returned OK and the service
            // is bound.
            case REQUEST_CONNECT_DEVICE_AIS:
                if (resultCode == Activity.RESULT_OK && mBound) {
                    // Get the device MAC address
                    String mac = data.getExtras().getString(BluetoothGPSList.EXTRA_DEVICE_ADDRESS);
                    // The MAC address chosen in BluetoothGPSList is set statically on
                    // LocationService before the mode is started.
                    LocationService.setBtAddress(mac);
                    mService.startGpsModeAisBt();
                    currentGpsMode = LocationService.GPS_MODE_AIS_BT;
                    updateGpsModeMenu();
                    updateMapAisBarVisibility();
                }
                break;
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK && mBound) {
                    // Get the device MAC address
                    String mac = data.getExtras().getString(BluetoothGPSList.EXTRA_DEVICE_ADDRESS);
                    LocationService.setBtAddress(mac);
                    mService.startGpsModeBluetooth();
                    currentGpsMode = LocationService.GPS_MODE_BLUETOOTH;
                    updateGpsModeMenu();
                    updateMapAisBarVisibility();
                }
                break;
            // After the user enables Bluetooth, the saved btType decides which device request
            // follows, the same choice launchBluetoothIntent makes when Bluetooth is already on.
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    Intent serverIntent = new Intent(getApplicationContext(), BluetoothGPSList.class);
                    if(btType==0)
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                    else if (btType==1)
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_AIS);
                }
                break;
        }
    }

    // Screen height over width in pixels, e.g. 1920 / 1080 = 1.78 in portrait.
    public float getScreenRatio() {return (float) getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().widthPixels;}

    // Empties the tile store: deletes TILESTORES_FOLDER with everything in it and recreates it
    // empty, behind a non-cancelable indeterminate dialog. On success it broadcasts
    // BROADCAST_CLEARED_TILES for listeners to reload.
    private class ClearTilesFolderTask extends AsyncTask<Void, Integer, Boolean> {
        private String
                loc, zip;
        int
                totalcount, partialcount, tilescount;

        ProgressDialog mProgressDialog;

        /**
         * Runs on the caller's thread: creates the dialog tied to this activity and makes sure the
         * folder exists.
         */
        public ClearTilesFolderTask() {
            mProgressDialog = new ProgressDialog(ITripActivity.this);
            new File(Constants.TILESTORES_FOLDER).mkdirs();
            totalcount = 0;
            tilescount = 0;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage("Vac\u00edando cache de mosaicos...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
            // Locks orientation during the work so a rotation does not recreate the activity under
            // the open dialog; onPostExecute unlocks it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;
            loc = Constants.TILESTORES_FOLDER;
            try {
                // commons-io deletes the folder recursively; any failure leaves success false, so
                // no broadcast is sent.
                FileUtils.deleteDirectory(new File(loc));
                new File(Constants.TILESTORES_FOLDER).mkdirs();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Orientation is unlocked first, so a failed run releases it too.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (success) {
                Intent i = new Intent();
                i.setAction(BROADCAST_CLEARED_TILES);
                sendBroadcast(i);
            }
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }
    }

    // Unpacks a zipped tile pack into TILESTORES_FOLDER with a percentage dialog. With preClear
    // the store is emptied first. A first pass counts all entries and those whose target file is
    // missing; the second pass extracts and reports progress against the total. On success the
    // number of new files is added to BASEMAP_TILE_COUNT and BROADCAST_ADDED_TILES is sent.
    private class DecompressPackTask extends AsyncTask<String, Integer, Boolean> {
        private String
                loc, zip;
        int
                totalcount, partialcount, tilescount;
        boolean
                preClear = false;

        ProgressDialog mProgressDialog;

        /**
         * preClear true replaces the store with this pack; false adds the pack to what is already
         * there.
         */
        public DecompressPackTask(boolean _preClear) {
            mProgressDialog = new ProgressDialog(ITripActivity.this);
            new File(Constants.TILESTORES_FOLDER).mkdirs();
            totalcount = 0;
            tilescount = 0;
            preClear = _preClear;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage("Calculando tama\u00f1o de paquete...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            this.dirChecker("");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean success = false;
            zip = params[0];
            loc = Constants.TILESTORES_FOLDER;
            try {
                // Borra si se pidio
                if (preClear) {
                    FileUtils.deleteDirectory(new File(loc));
                    new File(Constants.TILESTORES_FOLDER).mkdirs();
                }
                // Calcular el total de tiles y verificar cuantos hay que agregar realmente
                FileInputStream fin = new FileInputStream(zip);
                ZipInputStream zin = new ZipInputStream(fin);
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    // Names are only checked for existence here; resolveZipEntry validates them in
                    // the extraction pass.
                    if (!new File(Constants.TILESTORES_FOLDER + "/" + ze.getName()).exists())
                        tilescount++;
                    totalcount++;
                }
                zin.close();
                // The dialog belongs to the main thread, so the message change is posted there
                // from this worker thread.
                ITripActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressDialog.setMessage("Desempaquetando...");
                    }
                });
                unzip();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (success) {
                // Actualizar contador de tiles en config
                int tileCount = baseMapPrefs.getInt(BASEMAP_TILE_COUNT, 0);
                baseMapPrefs.putInt(BASEMAP_TILE_COUNT, tileCount+tilescount);
                baseMapPrefs.save();

                Intent i = new Intent();
                i.setAction(BROADCAST_ADDED_TILES);
                sendBroadcast(i);
            }
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }

        /**
         * Extracts every entry into loc, creating directories as they appear and overwriting
         * existing files. Each entry name goes through resolveZipEntry, so an entry pointing
         * outside loc throws. The exception is logged here and passed on, so the rest of the pack
         * is skipped and doInBackground reports failure.
         */
        public void unzip() throws Exception {
            try  {
                FileInputStream fin = new FileInputStream(zip);
                ZipInputStream zin = new ZipInputStream(fin);
                ZipEntry ze = null;
                partialcount = 0;
                // Procesar uno a uno
                while ((ze = zin.getNextEntry()) != null) {
                    Log.v("Decompress", "Unzipping " + ze.getName());

                    File entryFile = resolveZipEntry(loc, ze.getName());
                    if(ze.isDirectory()) {
                        if (!entryFile.isDirectory())
                            entryFile.mkdirs();
                    } else {
                        // 2 << 13 is 16384, a 16 KiB copy buffer allocated per file entry.
                        byte[] buffer = new byte[2 << 13];
                        // Parent folders are created even when the zip holds no directory entries
                        // for them.
                        entryFile.getParentFile().mkdirs();
                        FileOutputStream fout = new FileOutputStream(entryFile);
                        int len;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive; closeEntry then moves on to the next.
                        while ((len = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, len);
                        }
                        zin.closeEntry();
                        fout.close();
                    }
                    partialcount += 1;
                    // Integer percent: entry 37 of 500 gives 3700 / 500 = 7. totalcount comes from
                    // the counting pass over the same file, so it is at least 1 whenever this line
                    // is reached.
                    publishProgress((partialcount*100)/totalcount);
                }
                zin.close();
            } catch(Exception e) {
                Log.e("Decompress", "unzip", e);
                throw e;
            }
        }

        /**
         * Creates loc plus the given subpath when it is not already a directory.
         */
        private void dirChecker(String dir) {
            File f = new File(loc + "/" + dir);
            if(!f.isDirectory()) {
                f.mkdirs();
            }
        }
    }



    // Imports a GPX file through GpxParser; the flags select waypoints, tracks and routes, and the
    // loading bar is visible meanwhile. Each route becomes a row in the route table and each of
    // its points a row in the route point table, with the distance and bearing of each leg written
    // to the points at both ends.
    private class GpxLoader extends AsyncTask<String, Void, Boolean> {
        boolean
                wpt, tck, rte;

        public GpxLoader(boolean _wpt, boolean _tck, boolean _rte) {
            wpt = _wpt;
            tck = _tck;
            rte = _rte;
        }

        @Override
        protected void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean success = false;
            try {
                GpxParser gpxParser = new GpxParser(params[0]);
                //Execution of GPX Parser
                boolean result = gpxParser.parse();
                if(result==true){
                    if (tck) {
                        gpxParser.getTracks().size();
                    }
                    if (rte && gpxParser.getRoutes().size()>0) {
                        for (GpxParser.Route route:gpxParser.getRoutes()) {
                            ContentValues rteValues = new ContentValues();
                            rteValues.put("name", route.getName());
                            rteValues.put("showing", 0);
                            // Point times are in seconds; 1000L makes the product a long, so large
                            // second counts cannot overflow int before becoming milliseconds. The
                            // result is formatted in the device's default time zone.
                            rteValues.put("stamp_ini", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(route.getFirstPointTime()*1000L)));
                            rteValues.put("stamp_end", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(route.getLastPointTime()*1000L)));
                            rteValues.put("custom", 1);
                            Uri rteUri = getContentResolver().insert(IbcProvider.ROUTE_URI, rteValues);

                            // Legs are written in two steps. For points A, B, C: A goes in with -1
                            // for distance_next, bearing_prev and bearing_next. At B the leg A to
                            // B (distance d1, bearing b1) is written into A's distance_next and
                            // bearing_next, and B goes in with distance_next and span_length d1
                            // and bearing_prev b1. C fixes B the same way; the last point keeps
                            // the distance of the leg into it and bearing_next -1.
                            List<GpxRoutePoint> points = route.getPoints();
                            LatLong prevPoint = null;
                            Uri prevUri = null;
                            double segDist = -1;
                            float segBearing = -1;
                            // segDist and segBearing carry the last computed leg into the next
                            // insert.
                            for (GpxRoutePoint pt:points) {
                                ContentValues rtePoiValues = new ContentValues();
                                rtePoiValues.put("name", pt.getName());
                                rtePoiValues.put("latitude", pt.getLatitude());
                                rtePoiValues.put("longitude", pt.getLongitude());
                                // The new route's id is the last segment of the URI returned by
                                // its insert.
                                rtePoiValues.put("route_id", rteUri.getLastPathSegment());

                                if (prevPoint!=null) {
                                    segDist = MapUtils.distanceBetween(prevPoint.latitude, prevPoint.longitude, pt.getLatitude(), pt.getLongitude());
                                    segBearing = MapUtils.bearingBetween(prevPoint.latitude, prevPoint.longitude, pt.getLatitude(), pt.getLongitude());
                                    ContentValues prevRtePoiValues = new ContentValues();
                                    prevRtePoiValues.put("bearing_next", segBearing);
                                    prevRtePoiValues.put("distance_next", segDist);
                                    getContentResolver().update(prevUri, prevRtePoiValues, null, null);
                                }

                                prevPoint = new LatLong(pt.getLatitude(), pt.getLongitude());

                                rtePoiValues.put("distance_next", segDist);
                                rtePoiValues.put("span_length", segDist);
                                rtePoiValues.put("bearing_prev", segBearing);
                                rtePoiValues.put("bearing_next", -1); // El anterior pondra el punto a este despues de insertarlo

                                // The insert URI is kept so the next point can update this row
                                // with its outgoing leg.
                                prevUri = getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, rtePoiValues);
                            }

                        }
                    }
                    if (wpt) {
                        gpxParser.getWayPoints().size();
                    }
                }
                success = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingBar.setVisibility(View.GONE);
        }
    }




    // Imports placemarks from a KML or KMZ file: point geometries become waypoints and line
    // strings become tracks with their points, as selected by the two flags. pointIndex and
    // lineIndex number unnamed items across the whole file.
    private class KmlLoader extends AsyncTask<String, Void, Boolean> {
        boolean
                points, lines;
        int
                pointIndex, lineIndex;

        Serializer kmlSerializer;

        public KmlLoader(boolean _points, boolean _lines) {
            // Extracted KMZ content goes under IMPORTS_FOLDER, which is created here on the
            // caller's thread.
            new File(Constants.IMPORTS_FOLDER).mkdirs();
            kmlSerializer = new Serializer();
            points = _points;
            lines = _lines;
            pointIndex = 0;
            lineIndex = 0;
        }

        @Override
        protected void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean kmz = false;
            String filepath = params[0];

            try {

                // Si es KMZ hay que extraer el KML
                if (filepath.endsWith(".kmz")) {
                    // For a KMZ the archive is unpacked, filepath switches to the extracted KML,
                    // and that file is deleted after parsing.
                    kmz = true;
                    String kmlName = "doc.kml";
                    kmlName = this.unzip(filepath);
                    filepath = Constants.IMPORTS_FOLDER + "/" + kmlName;
                }

                FileInputStream fin = new FileInputStream(filepath);
                // The root feature is cast to Document; its direct features are walked, and
                // parseFeature descends into folders.
                Document document = (Document) kmlSerializer.read(fin).getFeature();
                for (Feature aFeature : document.getFeatureList())
                    parseFeature(aFeature, points, lines);

                // Si es KMZ borrar el KML
                if (kmz)
                    new File(filepath).delete();

            } catch (IOException io) {
                io.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingBar.setVisibility(View.GONE);
        }

        /**
         * Extracts every entry into IMPORTS_FOLDER one byte at a time and returns the name of the
         * last .kml entry seen, or doc.kml when there is none. Names go through resolveZipEntry,
         * so an entry pointing outside the folder throws; the error is logged, extraction stops
         * there, and the name found so far is still returned.
         */
        public String unzip(String filepath) {
            String kmlName = "doc.kml";
            try  {
                FileInputStream fin = new FileInputStream(filepath);
                ZipInputStream zin = new ZipInputStream(fin);
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    File entryFile = resolveZipEntry(Constants.IMPORTS_FOLDER, ze.getName());
                    if (ze.isDirectory()) {
                        if (!entryFile.isDirectory())
                            entryFile.mkdirs();
                    } else {
                        entryFile.getParentFile().mkdirs();
                        FileOutputStream fout = new FileOutputStream(entryFile);
                        for (int c = zin.read(); c != -1; c = zin.read()) {
                            fout.write(c);
                        }
                        zin.closeEntry();
                        fout.close();
                        // The name may include folders, e.g. files/doc.kml, and the caller uses it
                        // as a path relative to IMPORTS_FOLDER.
                        if (ze.getName().endsWith(".kml"))
                            kmlName = ze.getName();
                    }
                }
                zin.close();
            } catch(Exception e) {
                Log.e("Decompress", "unzip", e);
            }
            return kmlName;
        }

        private void dirChecker(String dir) {
            File f = new File(Constants.IMPORTS_FOLDER + "/" + dir);
            if(!f.isDirectory()) {
                f.mkdirs();
            }
        }

        /**
         * Exact class comparisons: only Folder and Placemark instances are handled, a subclass of
         * either is skipped, and other feature types are ignored.
         */
        private void parseFeature(Feature feature, boolean points, boolean lines) {
            if (feature.getClass() == Folder.class) {
                Folder folder = (Folder)feature;
                if (folder.getFeatureList() != null && folder.getFeatureList().size()>0)
                    for (Feature aFeature : folder.getFeatureList())
                        parseFeature(aFeature, points, lines);
            } else if (feature.getClass() == Placemark.class) {
                Placemark placemark = (Placemark)feature;
                parsePlacemark(placemark, points, lines);
            }
        }

        /**
         * Each geometry of a placemark is handled alone, so a placemark with two points yields two
         * waypoints with the same name. A failure in one geometry is printed and the loop
         * continues with the next.
         */
        private void parsePlacemark(Placemark placemark, boolean points, boolean lines) {
            for (Geometry geometry : placemark.getGeometryList()) {
                try {
                    if (points && geometry.getClass() == com.ekito.simpleKML.model.Point.class) {
                        pointIndex++;
                        Coordinate coordinate = ((com.ekito.simpleKML.model.Point) geometry).getCoordinates();
                        ContentValues values = new ContentValues();
                        // Unnamed points get POI plus a running number; the third point geometry
                        // in the file, if unnamed, becomes POI3 because pointIndex is raised
                        // first.
                        values.put("name", placemark.getName() != null && !placemark.getName().equals("") ? placemark.getName() : "POI" + pointIndex);
                        if (placemark.getTimePrimitive() != null) {
                            // A KML time written as <date>T<time>Z becomes <date> <time>: the last
                            // character is dropped and the T turned into a space, giving the
                            // yyyy-MM-dd HH:mm:ss layout the share tasks parse.
                            String dateString = ((TimeStamp) placemark.getTimePrimitive()).getWhen();
                            if (dateString.length()>0) {
                                dateString = dateString.substring(0, dateString.length()-1);
                                String[] parts = dateString.split("T");
                                dateString = parts[0] + " " + parts[1];
                                values.put("stamp", dateString);
                            }
                        }
                        values.put("latitude", coordinate.getLatitude());
                        values.put("longitude", coordinate.getLongitude());
                        values.put("notes", placemark.getDescription());
                        values.put("showing", 1);
                        ITripActivity.this.getContentResolver().insert(IbcProvider.WAYPOINT_URI, values);
                    } else if (lines && geometry.getClass() == LineString.class) {
                        lineIndex++;
                        LineString lineString = (LineString) geometry;
                        ContentValues values = new ContentValues();
                        values.put("name", placemark.getName() != null && !placemark.getName().equals("") ? placemark.getName() : "Track" + lineIndex);
                        String dateString = null;
                        if (placemark.getTimePrimitive() != null) {
                            dateString = ((TimeStamp) placemark.getTimePrimitive()).getWhen();
                            if (dateString.length() > 0) {
                                String[] parts = dateString.substring(0, dateString.length() - 1).split("T");
                                values.put("stamp_ini", parts[0] + " " + parts[1]);
                            }
                        }
                        values.put("showing", 1);
                        Uri trkUri = ITripActivity.this.getContentResolver().insert(IbcProvider.TRACK_URI, values);
                        // Track id from the last segment of the inserted row's URI, used as
                        // track_id of every point below.
                        int trackId = Integer.parseInt(trkUri.getLastPathSegment());
                        Coordinate lpt = null;
                        // lpt holds the previous coordinate for the span distance and is null only
                        // before the first.
                        for (Coordinate coordinates : lineString.getCoordinates().getList()) {
                            ContentValues trkPtValues = new ContentValues();
                            trkPtValues.put("latitude", coordinates.getLatitude());
                            trkPtValues.put("longitude", coordinates.getLongitude());
                            trkPtValues.put("track_id", trackId);
                            trkPtValues.put("speed", 0);
                            if (dateString!=null && dateString.length()>0) {
                                String[] parts = dateString.substring(0, dateString.length()-1).split("T");
                                trkPtValues.put("stamp", parts[0] + " " + parts[1]);
                            }
                            if (lpt==null) {
                                trkPtValues.put("span_length", 0);
                            } else {
                                trkPtValues.put("span_length", MapUtils.distanceBetween(lpt.getLatitude(), lpt.getLongitude(), coordinates.getLatitude(), coordinates.getLongitude()));
                            }
                            ITripActivity.this.getContentResolver().insert(IbcProvider.TRACKPOINT_URI, trkPtValues);
                            lpt = coordinates;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    // Same pattern as the other pickers, plus the starting folder set to the public Downloads
    // directory.
    private void startMapFilePicker() {
        FilePicker.setFileDisplayFilter(FILE_FILTER_EXTENSION_MAP);
        FilePicker.setFileSelectFilter(new ValidMapFile());
        FilePicker.setCurrentDirectory(this, Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS);
        Intent i = new Intent(getApplicationContext(), FilePicker.class);
        startActivityForResult(i, SELECT_MAP_FILE);
    }

    private void startGpxFilePicker() {
        FilePicker.setFileDisplayFilter(FILE_FILTER_EXTENSION_GPX);
        FilePicker.setFileSelectFilter(new ValidGPXFile());
        Intent i = new Intent(getApplicationContext(), FilePicker.class);
        startActivityForResult(i, SELECT_GPX_FILE);
    }

    private void startKMLFilePicker() {
        FilePicker.setFileDisplayFilter(FILE_FILTER_EXTENSION_KML_KMZ);
        FilePicker.setFileSelectFilter(new ValidKMLFile());
        Intent i = new Intent(getApplicationContext(), FilePicker.class);
        startActivityForResult(i, SELECT_KML_FILE);
    }

    // Writes the showing flag of one route row and confirms with a toast; 0 means hidden and any
    // other value visible.
    @Override
    public void onRouteListShowClick(Integer routeId, Integer showing)  {
        ContentValues values = new ContentValues();
        values.put("showing", showing);
        // A single row is addressed by the table URI followed by / and its id.
        this.getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId.toString()), values, null, null);
        if (showing==0)
            Toast.makeText(this, getResources().getString(R.string.label_hidden), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getResources().getString(R.string.label_visible), Toast.LENGTH_SHORT).show();
    }

    // Unhides a hidden route, switches to the map and runs pending transactions so the new map
    // fragment can be found straight away and centred on the route.
    @Override
    public void onRouteListSnapClick(Integer routeId, Integer showing) {
        if (showing==0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            this.getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId.toString()), values, null, null);
        }
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        mapFrag.snapToRoute(routeId);
    }


    // currRoute is the id of the route being followed when the service is routing along a route
    // (type 0), otherwise 0; both ids go to the navigation dialog.
    @Override
    public void onRouteListNavClick(Integer routeId, Integer showing) {
        long currRoute = 0;

        if (this.mBound && this.mService.isRouting() && this.mService.getRoutingType().equals(0))
            currRoute = this.mService.getRouteId();

        NavigationDialogFragment navigationDialog = NavigationDialogFragment.newInstance(routeId, currRoute);
        navigationDialog.show(getSupportFragmentManager(), NAVIGATION_DIALOG_TAG);
    }

    // Same as onRouteListNavClick, for a tap on the list row itself.
    @Override
    public void onRouteListClick(int routeId) {
        long currRoute = 0;

        if (this.mBound) {
            if (this.mService.isRouting())
                if (this.mService.getRoutingType().equals(0))
                    currRoute = this.mService.getRouteId();
        }

        NavigationDialogFragment navigationDialog = NavigationDialogFragment.newInstance(routeId, currRoute);
        navigationDialog.show(getSupportFragmentManager(), NAVIGATION_DIALOG_TAG);
    }

    // Any guidance in progress is stopped first, so only one runs at a time. The route is then
    // made visible, the map brought up and set to follow the position with the focus marker shown.
    @Override
    public void onNavigationIni(long routeId, Integer showing, int direction) {
        if (this.mService.isRouting()) this.stopNavigation();
        // Starts routing type 0 on the route in the chosen direction, 0 forward and 1 backward.
        this.mService.startRouting((int)routeId, 0, direction);
        this.updateNavMenu();
        if (showing==0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            this.getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI + "/" + Long.toString(routeId)), values, null, null);
        }
        // selectItem(0) followed by executePendingTransactions makes the map fragment available to
        // findFragmentByTag on the next line.
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        mapFrag.enableSnapToLocation(true);
        mapFrag.showFocusMarker();
        Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavigationEnd() {
        this.stopNavigation();
    }

    // Does nothing unless bound and routing; otherwise stops the service's guidance and refreshes
    // each visible fragment that shows routing state: route list, waypoint list, map focus marker
    // and routing line, and the routing list.
    private void stopNavigation() {
        if (this.mBound && this.mService.isRouting()) {
            this.mService.stopRouting();
            this.updateNavMenu();
            RouteListFragment routesFrag = (RouteListFragment)getSupportFragmentManager().findFragmentByTag(ROUTE_LIST_FRAGMENT_TAG);
            if (routesFrag!=null && routesFrag.isVisible())
                routesFrag.refreshList();
            WayPointListFragment poisFrag = (WayPointListFragment)getSupportFragmentManager().findFragmentByTag(WAYPOINT_LIST_FRAGMENT_TAG);
            if (poisFrag!=null && poisFrag.isVisible())
                poisFrag.restartLoader();
            MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
            if (mapFrag!=null && mapFrag.isVisible()) {
                mapFrag.hideFocusMarker();
                mapFrag.hideRoutingLine();
            }
            RoutingListFragment routingFrag = (RoutingListFragment)getSupportFragmentManager().findFragmentByTag(ROUTING_FRAGMENT_TAG);
            if (routingFrag!=null && routingFrag.isVisible())
                routingFrag.refreshList();
        }
    }

    @Override
    public void onRouteListDelete(int routeId) {
        // Deletes the route row and then all its points by route_id, as two separate deletes.
        this.getContentResolver().delete(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId), null, null);
        this.getContentResolver().delete(IbcProvider.ROUTEPOINT_URI, "route_id = ?", new String[] { Integer.toString(routeId) });
    }

    @Override
    public void onRouteListShare(int routeId) {
        // TODO: Create route shareing fuction
    }

    // Flips northFixed; when the map is on screen it is rebuilt through onMapFragmentRefresh in
    // either state, so a new map fragment replaces it.
    @Override
    public void onNorthFixedClick() {
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (isNorthFixed())
            this.northFixed = false;
        else
            this.northFixed = true;
        if (mapFrag!=null && mapFrag.isVisible()) {
            if (isNorthFixed())
                this.onMapFragmentRefresh();
            else
                this.onMapFragmentRefresh();
        }
    }

    // Flips screenOffset and, if the visible map follows the position, snaps again so the new
    // offset applies at once.
    @Override
    public void onScreenOffsetClick() {
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (isScreenOffset())
            this.screenOffset = false;
        else
            this.screenOffset = true;
        if (mapFrag!=null && mapFrag.isVisible() && mapFrag.isSnapToLocationEnabled()) {
            mapFrag.snapToMe();
        }
    }

    // Flips xtkBarVisible and lets a visible map show or hide the bar.
    @Override
    public void onXtkBarClick() {
        if (isXtkBarVisible())
            this.xtkBarVisible = false;
        else
            this.xtkBarVisible = true;
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag!=null && mapFrag.isVisible())
            mapFrag.updateXtkBarVisibility();
    }

    // Only the flag changes here; nothing is redrawn by this method.
    @Override
    public void onTrueMotionClick() {
        if (isTrueMotionEnabled())
            this.trueMotionEnabled = false;
        else
            this.trueMotionEnabled = true;
    }

    // Like onTrueMotionClick, only the flag changes.
    @Override
    public void onRingsClick() {
        if (isRingsEnabled())
            this.ringsEnabled = false;
        else
            this.ringsEnabled = true;
    }

    // Stores the inverted day/night choice, rebuilds a visible map and reloads whichever list
    // fragment is on screen, so the change shows without leaving the current screen.
    @Override
    public void onInvertClick() {
        if (isInvertEnabled())
            dayNightPrefs.putBoolean(INVERT, false);
        else
            dayNightPrefs.putBoolean(INVERT, true);
        dayNightPrefs.save();

        MapFragment mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment!=null && mapFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MapFragment.newInstance(), MAP_FRAGMENT_TAG)
                    .commit();
        }
        InfoFragment infoFragment = (InfoFragment)getSupportFragmentManager().findFragmentByTag(GRID_FRAGMENT_TAG);
        if (infoFragment!=null && infoFragment.isVisible())
            infoFragment.refreshList();
        RouteListFragment routesFrag = (RouteListFragment)getSupportFragmentManager().findFragmentByTag(ROUTE_LIST_FRAGMENT_TAG);
        if (routesFrag!=null && routesFrag.isVisible())
            routesFrag.restartLoader();
        TrackListFragment tracksFrag = (TrackListFragment)getSupportFragmentManager().findFragmentByTag(TRACK_LIST_FRAGMENT_TAG);
        if (tracksFrag!=null && tracksFrag.isVisible())
            tracksFrag.restartLoader();
        WayPointListFragment poisFrag = (WayPointListFragment)getSupportFragmentManager().findFragmentByTag(WAYPOINT_LIST_FRAGMENT_TAG);
        if (poisFrag!=null && poisFrag.isVisible())
            poisFrag.restartLoader();
        AisFragment aisFragment = (AisFragment)getSupportFragmentManager().findFragmentByTag(AIS_FRAGMENT_TAG);
        if (aisFragment!=null && aisFragment.isVisible())
            aisFragment.refreshList();
        RoutingListFragment routingFragment = (RoutingListFragment)getSupportFragmentManager().findFragmentByTag(ROUTING_FRAGMENT_TAG);
        if (routingFragment!=null && routingFragment.isVisible())
            routingFragment.refreshList();
        BaseMapFragment baseMapFragment = (BaseMapFragment)getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if (baseMapFragment!=null && baseMapFragment.isVisible()) {
            baseMapFragment.refreshDownloadMapList();
            baseMapFragment.refreshInstalledMapList();
        }
    }

    // Plain getters over the toggles; isInvertEnabled and isPNGBaseMap read their preference files
    // rather than fields.
    public boolean isNorthFixed() {return this.northFixed;}
    public boolean isScreenOffset() {return this.screenOffset;}
    public boolean isXtkBarVisible() {return this.xtkBarVisible;}
    public boolean isTrueMotionEnabled() {return this.trueMotionEnabled;}
    public boolean isRingsEnabled() {return this.ringsEnabled;}
    // Builds a new wrapper on each call over the same file as dayNightPrefs, so it sees values
    // saved through that field.
    public boolean isInvertEnabled() {
        PreferencesFacade dayNightPrefs =  new AndroidPreferences(getSharedPreferences(DAYNIGHT_SETTING, Context.MODE_PRIVATE));
        return dayNightPrefs.getBoolean(INVERT, false);
    }
    public boolean isPNGBaseMap() {
        PreferencesFacade baseMapPrefs =  new AndroidPreferences(getSharedPreferences(BASEMAP_SETTING, Context.MODE_PRIVATE));
        return baseMapPrefs.getBoolean(BASEMAP_TYPE, false);
    }

    // A null latLong means the dialog closed without a target. Otherwise any current guidance is
    // stopped and guidance to that point starts with id 0, as for other points that are not stored
    // waypoints.
    @Override
    public void onNavPointDialogDismiss(LatLong latLong) {
        MapFragment mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment!=null && mapFragment.isVisible())
            mapFragment.dropCircleLayers();
        if (latLong!=null) {
            if (this.mService.isRouting()) this.stopNavigation();
            this.mService.startRoutingToPoint(0, latLong);
            this.updateNavMenu();
            if (mapFragment!=null && mapFragment.isVisible()) {
                mapFragment.showFocusMarker();
                mapFragment.showRoutingLine();
            }
            Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
        }
    }

    // Needs the service for the current position, so nothing opens while unbound. An earlier
    // dialog under the same tag is removed in the same transaction that shows the new one. With
    // coordinates, distance and bearing from the current fix are formatted in the measureUnit
    // preference.
    public void showNavPointDialog(LatLong _coordinates) {
        if (this.mBound) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment prev = getSupportFragmentManager().findFragmentByTag(NAVPOINT_DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            NavPointDialogFragment navPointDialog = NavPointDialogFragment.newInstance();
            Bundle mybundle = new Bundle();

            if (_coordinates!=null) {
                String measureUnit = preferences.getString("measureUnit", this.getResources().getString(R.string.pref_measure_unit_default));
                mybundle.putDouble("latitude", _coordinates.latitude);
                mybundle.putDouble("longitude", _coordinates.longitude);
                String distanceString = FormatUtils.formatDistance(MapUtils.distanceBetween(this.mService.getLatitude(), this.mService.getLongitude(), _coordinates.latitude, _coordinates.longitude), measureUnit);
                String bearingString = FormatUtils.formatBearing(MapUtils.bearingBetween(this.mService.getLatitude(), this.mService.getLongitude(), _coordinates.latitude, _coordinates.longitude));
                mybundle.putString("distance", distanceString);
                mybundle.putString("bearing", bearingString);
            }

            navPointDialog.setArguments(mybundle);
            navPointDialog.show(ft, NAVPOINT_DIALOG_TAG);
        }
    }

    // Starts guidance to a stored waypoint: its coordinates are read from the waypoint row, the
    // waypoint id is passed to the service, a hidden waypoint is made visible, and the map is
    // brought up with the focus marker and routing line.
    @Override
    public void onNavigationPointIni(long waypointId, Integer showing) {
        MapFragment mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment!=null && mapFragment.isVisible())
            mapFragment.dropCircleLayers();
        if (this.mService.isRouting()) this.stopNavigation();
        Cursor waypointCursor = this.getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + waypointId), new String[] {"_id", "latitude", "longitude"}, null, null, null);
        waypointCursor.moveToFirst();

        this.mService.startRoutingToPoint((int) waypointId, new LatLong(waypointCursor.getDouble(waypointCursor.getColumnIndexOrThrow("latitude")), waypointCursor.getDouble(waypointCursor.getColumnIndexOrThrow("longitude"))));
        waypointCursor.close();
        this.updateNavMenu();
        if (showing==0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            this.getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + Long.toString(waypointId)), values, null, null);
        }
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment!=null && mapFragment.isVisible()) {
            mapFragment.showFocusMarker();
            mapFragment.showRoutingLine();
        }
        Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavigationPointEnd() {
        this.stopNavigation();
    }

    // poiId above 0 routes to that stored waypoint; 0 routes to the current map centre, but only
    // if a map fragment exists; a negative id starts nothing, while the menu update, map switch
    // and toast still run.
    @Override
    public void onMarkerNavStart(int poiId) {
        MapFragment mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment!=null && mapFragment.isVisible())
            mapFragment.dropCircleLayers();
        if (this.mService.isRouting()) this.stopNavigation();
        if (poiId>0) {
            Cursor waypointCursor = this.getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId), new String[] {"_id", "latitude", "longitude"}, null, null, null);
            waypointCursor.moveToFirst();

            this.mService.startRoutingToPoint(poiId, new LatLong(waypointCursor.getDouble(waypointCursor.getColumnIndexOrThrow("latitude")), waypointCursor.getDouble(waypointCursor.getColumnIndexOrThrow("longitude"))));
            waypointCursor.close();
        } else if (poiId==0) {
            if (mapFragment!=null) {
                LatLong mapCenter = mapFragment.getMapCenter();
                this.mService.startRoutingToPoint(0, mapCenter);
            }
        }
        this.updateNavMenu();
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment!=null && mapFragment.isVisible()) {
            mapFragment.showFocusMarker();
            mapFragment.showRoutingLine();
        }
        Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMarkerNavStop() {
        this.stopNavigation();
    }

    // Copies a picked map file into the app's external Downloads folder, then records it in the
    // map table on the main thread. A name clash gets an HHmmss prefix, e.g. region.map becomes
    // 142305_region.map; the row starts visible with downloaded and download_id at 0.
    private class CopyMapTask extends AsyncTask<String, Void, Boolean> {
        File srcFile, dstFile;

        @Override
        protected void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String ... params) {
            boolean success = false;
            try {
                // Copiar archivo
                srcFile = new File(params[0]);
                dstFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), srcFile.getName());
                if (dstFile.exists())
                    dstFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), new SimpleDateFormat("HHmmss").format(new Date()) + "_" + srcFile.getName());
                copyFile(srcFile, dstFile);
                success = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingBar.setVisibility(View.GONE);
            if (success) {
                ContentValues values = new ContentValues();
                values.put("name", dstFile.getName());
                values.put("size", dstFile.length());
                // stamp is the copied file's modification time formatted as yyyy-MM-dd.
                values.put("stamp", new SimpleDateFormat("yyyy-MM-dd").format(dstFile.lastModified()));
                values.put("downloaded", 0);
                values.put("download_id", 0);
                values.put("showing", 1);
                getContentResolver().insert(IbcProvider.MAP_URI, values);
            }
        }
    }

    // Resolves an entry name under baseFolder after canonicalising both paths, so .. and symlinks
    // are followed first. With base /s/tiles, 12/3/4.png gives /s/tiles/12/3/4.png while ../x
    // gives /s/x and throws. The separator in the prefix test stops /s/tiles2 passing as inside
    // /s/tiles, and an entry resolving to the base folder itself is accepted.
    private static File resolveZipEntry(String baseFolder, String entryName) throws IOException {
        File baseDir = new File(baseFolder).getCanonicalFile();
        File target = new File(baseDir, entryName).getCanonicalFile();
        if (!target.equals(baseDir) && !target.getPath().startsWith(baseDir.getPath() + File.separator))
            throw new IOException("Zip entry outside target folder: " + entryName);
        return target;
    }

    // Returns true without copying when both absolute paths are equal; otherwise copies in
    // 1024-byte chunks, overwriting dst. IO errors propagate to the caller.
    private boolean copyFile(File src, File dst) throws IOException {
        if (src.getAbsolutePath().equals(dst.getAbsolutePath()))
            return true;
        else {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        }
    }

    // Hiding a file inserts a row with that name and showing 0; showing it again deletes every row
    // with that name. A visible download list is then refreshed.
    @Override
    public void onMapfilesListShowClick(String _mapfile, Integer _showing) {
        if (_showing==1) {
            ContentValues values = new ContentValues();
            values.put("name", _mapfile);
            values.put("showing", 0);
            this.getContentResolver().insert(IbcProvider.MAP_URI, values);
            Toast.makeText(this, getResources().getString(R.string.label_hidden), Toast.LENGTH_SHORT).show();
        } else {
            this.getContentResolver().delete(IbcProvider.MAP_URI, "name = ?", new String[]{_mapfile});
            Toast.makeText(this, getResources().getString(R.string.label_visible), Toast.LENGTH_SHORT).show();
        }
        BaseMapFragment baseMapFragment = (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if (baseMapFragment!=null && baseMapFragment.isVisible())
            baseMapFragment.refreshDownloadMapList();
    }

    // options[0] selects points and options[1] lines, matching the constructor's order.
    @Override
    public void onImportKmlConfirm(String filepath, boolean[] options) {
        KmlLoader kmlLoader = new KmlLoader(options[0], options[1]);
        kmlLoader.execute(filepath);
    }

    // Replaces the visible map with a fresh instance; when the map is not on screen nothing
    // happens.
    @Override
    public void onMapFragmentRefresh() {
        MapFragment mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment!=null && mapFragment.isVisible())
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MapFragment.newInstance(), MAP_FRAGMENT_TAG)
                    .commit();
    }

    // Shows a small brightness slider that hides itself 3000 ms after opening or after the last
    // touch start. Its window lets touches outside reach the screen behind and does not dim it.
    // Every slider change is applied and saved at once.
    @Override
    public void onBrightnessClick() {
        closeRightDrawer();

        // Crear un manejador para ocultar el dialogo tras 3 segundos
        final Handler handler = new Handler();

        // A popup from an earlier tap is cancelled first, so at most one exists.
        if (this.brightnessDialog!=null) {
            this.brightnessDialog.cancel();
            this.brightnessDialog = null;
        }

        this.brightnessDialog = new Dialog(this);

        this.brightnessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.brightnessDialog.setContentView(R.layout.brightness_dialog);

        final SeekBar seekBar = (SeekBar)this.brightnessDialog.findViewById(R.id.brightnessControl);

        // Crear el Runnable para ocultar el dialogo
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Ocultar dialogo de brillo
                if (brightnessDialog.isShowing())
                    brightnessDialog.dismiss();
            }
        };

        // Configurar la ventana para dejar pasar los toques de fuera del dialogo y sin oscurecer el fondo
        Window window = this.brightnessDialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Definir un listener para remover el Runnable del pool al ocultar dialogo
        this.brightnessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dropping the pending hide when the dialog closes some other way keeps the
                // runnable from firing later.
                handler.removeCallbacks(runnable);
            }
        });

        // Mostrar dialogo
        this.brightnessDialog.show();

        // Programar dentro de 3 segundos el Runnable para ocultar el dialogo
        handler.postDelayed(runnable, 3000);

        // Maps the stored 0..1 value to the 0..100 slider, e.g. 0.6 becomes 60.
        seekBar.setProgress((int) (this.brightnessPrefs.getFloat(BRIGHTNESS_VALUE, 0.6F)*100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Clamped to at least 1, so brightness never goes below 0.01; e.g. progress 45
                // gives 0.45 and progress 0 gives 0.01.
                progress = progress>=1?progress:1;
                float val = (progress/100F);
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = val;
                getWindow().setAttributes(layout);
                brightnessPrefs.putFloat(BRIGHTNESS_VALUE, val);
                brightnessPrefs.save();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Relanzar el runnable de ocultamiento
                handler.removeCallbacks(runnable);
                // Each new touch on the slider restarts the 3000 ms hide countdown.
                handler.postDelayed(runnable, 3000);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // Refreshes a visible download list once a map download has been queued.
    @Override
    public void onMapfileDownloadInit() {
        BaseMapFragment baseMapFragment = (BaseMapFragment)getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if (baseMapFragment!=null && baseMapFragment.isVisible())
            baseMapFragment.refreshDownloadMapList();
    }

    // Writes one installed map's showing flag, confirms with a toast and refreshes a visible
    // installed-map list.
    @Override
    public void onInstalledMapShowClick(Integer mapId, Integer showing) {
        ContentValues values = new ContentValues();
        values.put("showing", showing);
        this.getContentResolver().update(Uri.parse(IbcProvider.MAP_URI + "/" + mapId.toString()), values, null, null);
        if (showing==0)
            Toast.makeText(this, getResources().getString(R.string.label_hidden), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getResources().getString(R.string.label_visible), Toast.LENGTH_SHORT).show();
        BaseMapFragment baseMapFragment = (BaseMapFragment)getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if (baseMapFragment!=null && baseMapFragment.isVisible())
            baseMapFragment.refreshInstalledMapList();
    }

    // Deletes the map file named in the row from the app's Downloads folder, then the row itself.
    @Override
    public void onUninstallMap(int mapId) {
        Uri mapUri = Uri.parse(IbcProvider.MAP_URI + "/" + Integer.toString(mapId));
        Cursor c = this.getContentResolver().query(mapUri, new String[]{"_id", "name"}, null, null, null);
        if (c!=null) {
            c.moveToFirst();
            File mapFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), c.getString(c.getColumnIndexOrThrow("name")));
            if (mapFile.exists())
                mapFile.delete();
            c.close();
        }
        this.getContentResolver().delete(mapUri, null, null);
    }

    // Makes one tile pack the only visible one: every tile map row gets showing 0, then the chosen
    // row gets the new value. If its zip is still in the Downloads folder it is unpacked with
    // preClear, replacing the tile store. A visible base map screen then reloads its zip list and
    // the tile type for that pack's name.
    @Override
    public void onConfirmClearSwapCache(Integer zipId, Integer showing) {
        ContentValues values = new ContentValues();
        values.put("showing", 0);
        // No selection, so every tile map row is set hidden.
        this.getContentResolver().update(IbcProvider.TILEMAP_URI, values, null, null);
        ContentValues values1 = new ContentValues();
        values1.put("showing", showing);
        this.getContentResolver().update(Uri.parse(IbcProvider.TILEMAP_URI + "/" + zipId.toString()), values1, null, null);
        Cursor c = this.getContentResolver().query(Uri.parse(IbcProvider.TILEMAP_URI + "/" + zipId.toString()), new String[]{"_id", "name"}, null, null, null);
        String zipName = "";
        if (c!=null) {
            c.moveToFirst();
            zipName = c.getString(c.getColumnIndexOrThrow("name"));
            File zipFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), zipName);
            if (zipFile.exists()) {
                DecompressPackTask decompressTask = new DecompressPackTask(true);
                decompressTask.execute(zipFile.getAbsolutePath());
            }
            c.close();
        }
        if (showing==1) {

        }

        BaseMapFragment baseMapFragment = (BaseMapFragment)getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if (baseMapFragment!=null && baseMapFragment.isVisible()) {
            baseMapFragment.refreshZipMapList();
            if (!zipName.equals(""))
                baseMapFragment.refreshTileImageType(zipName);
        }
    }

    // Same visibility change as onConfirmClearSwapCache, but the tile store is only emptied and
    // nothing is unpacked.
    @Override
    public void onConfirmOnlyClearCache(Integer zipId, Integer showing) {
        ContentValues values = new ContentValues();
        values.put("showing", 0);
        this.getContentResolver().update(IbcProvider.TILEMAP_URI, values, null, null);
        ContentValues values1 = new ContentValues();
        values1.put("showing", showing);
        this.getContentResolver().update(Uri.parse(IbcProvider.TILEMAP_URI + "/" + zipId.toString()), values1, null, null);
        ClearTilesFolderTask clearTilesFolderTask = new ClearTilesFolderTask();
        clearTilesFolderTask.execute();
        if (showing==1) {

        }

        BaseMapFragment baseMapFragment = (BaseMapFragment)getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if (baseMapFragment!=null && baseMapFragment.isVisible())
            baseMapFragment.refreshZipMapList();
    }

    // Asks before switching packs; the dialog receives the pack id and the new showing value as
    // the _id and showing arguments.
    @Override
    public void onZipMapShowClick(Integer zipId, Integer showing) {
        DialogFragment dialog = new ConfirmClearSwapCacheDialogFragment();

        Bundle args = new Bundle();
        args.putInt("_id", zipId);
        args.putInt("showing", showing);
        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), CONFIRM_CLEAR_SWAP_DIALOG_TAG);
    }

    // Deletes the zip file and its row; if the pack was marked visible, the unpacked tiles are
    // cleared as well.
    @Override
    public void onUninstallZip(int zipId) {
        Uri mapUri = Uri.parse(IbcProvider.TILEMAP_URI + "/" + Integer.toString(zipId));
        Cursor c = this.getContentResolver().query(mapUri, new String[]{"_id", "name", "showing"}, null, null, null);
        if (c!=null) {
            c.moveToFirst();
            File zipFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), c.getString(c.getColumnIndexOrThrow("name")));
            if (zipFile.exists()) {
                zipFile.delete();
            }
            // Read before the row is deleted, while the cursor still holds its values.
            if (c.getInt(c.getColumnIndexOrThrow("showing"))==1) {
                ClearTilesFolderTask clearTilesFolderTask = new ClearTilesFolderTask();
                clearTilesFolderTask.execute();
            }
            c.close();
        }
        this.getContentResolver().delete(mapUri, null, null);
    }

    // Builds photo_<yyyyMMddHHmmss>.jpg in PICTURES_FOLDER and asks the camera to write there: a
    // file URI before Android N, a FileProvider URI from N on. The stamp stays in lastStamp so
    // handleCameraPhoto can name the file when the result arrives.
    private void takePicture(Long _poiId) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Second resolution: two requests within the same second share a file name.
            lastStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            File photoFile = createImageFile(PHOTOPREFIX + lastStamp + ".jpg");
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            else
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "ibc.mobile.aispilot.provider", photoFile));

        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivityForResult(takePictureIntent, REQUEST_TAKE_CODE);
    }

    // Creates the folder and an empty file if missing, records its absolute path in picturePath
    // and returns the file.
    private File createImageFile(String _filename) throws IOException {
        new File(Constants.PICTURES_FOLDER).mkdirs();
        File image = new File(Constants.PICTURES_FOLDER, _filename);

        if (!image.exists()) {
            try {
                image.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        picturePath = image.getAbsolutePath();
        return image;
    }

    // Hands the photo name without its .jpg suffix, e.g. photo_<stamp>, to an open marker dialog;
    // the share tasks add .jpg back when they look the file up.
    private void handleCameraPhoto() {
        try {
            MarkerDialogFragment mFrag = (MarkerDialogFragment) getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
            if (mFrag != null) {
                mFrag.setImageFile(PHOTOPREFIX + lastStamp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // A photo needs a marker dialog to attach to: with the map visible and no marker dialog
    // showing, a new point at the map centre is opened before the camera starts.
    @Override
    public void onMarkerPhotoTake(int poiId) {
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag!=null && mapFrag.isVisible()) {
            // Si no esta abierto el dialogo de POI abrir uno nuevo con el punto central del mapa
            MarkerDialogFragment mFrag = (MarkerDialogFragment)getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
            if (mFrag==null || !mFrag.isVisible())
                showMarkerDialog(0, mapFrag.getMapCenter());
        }
        takePicture((long)poiId);
    }

    @Override
    public void onMarkerPointShare(int poiId) {
        SharePoiTask sharePoiTask = new SharePoiTask();
        sharePoiTask.execute(poiId);
    }

    @Override
    public void onTrackShare(Integer trackId) {
        ShareTrackTask shareTrackTask = new ShareTrackTask();
        shareTrackTask.execute(trackId);
    }

    // Marks the track visible; if no map fragment exists yet, the map is brought up instead of
    // calling showTrack.
    @Override
    public void onTrackShow(Integer trackId) {
        ContentValues values = new ContentValues();
        values.put("showing", 1);
        this.getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId.toString()), values, null, null);
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag==null) {
            mNavigationDrawerFragment.selectItem(0);
            getSupportFragmentManager().executePendingTransactions();
            getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        } else {
            mapFrag.showTrack(trackId);
        }
    }

    @Override
    public void onTracksShare() {
        ShareTracksTask shareTracksTask = new ShareTracksTask();
        shareTracksTask.execute();
    }

    // Exports one waypoint as KMZ and opens a mail intent with it. The placemark gets name, notes,
    // stamp and, when a photo file exists, a downscaled copy referenced from the description. The
    // KML is written under KML_FOLDER, zipped with the photo under files/, and the temporary photo
    // is then deleted.
    private class SharePoiTask extends AsyncTask<Integer, Void, Boolean> {
        private KmlModel kml;
        private File kmzFile;

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean success = false;
            File photoDir = null;
            File photoFile = null;
            android.graphics.Bitmap bitmap;

            Cursor c = ITripActivity.this.getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + params[0]), new String[]{
                    "_id", "stamp", "latitude", "longitude", "name", "notes", "imagefile"}, null, null, null);
            if (c != null) {
                String sharedTimeStamp = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());
                kml = new KmlModel();
                c.moveToFirst();
                PlacemarkModel placemark = new PlacemarkModel(c.getDouble(c.getColumnIndexOrThrow("latitude")), c.getDouble(c.getColumnIndexOrThrow("longitude")));

                placemark.addTitle(c.getString(c.getColumnIndexOrThrow("name")));
                String desc = c.getString(c.getColumnIndexOrThrow("notes"));
                String imageName = c.getString(c.getColumnIndexOrThrow("imagefile"));
                // The stored imagefile value has no extension, so .jpg is added for both the
                // existence check and decoding.
                if (imageName!=null && !imageName.equals("") && new File(Constants.PICTURES_FOLDER, imageName + ".jpg").exists()) {
                    // Determinate original imageMarkerMap size
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first decode reads only the dimensions and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(Constants.PICTURES_FOLDER + "/" + imageName + ".jpg", options);
                    int imageHeight, imageWidth, sampleSize;
                    imageHeight = options.outHeight;
                    imageWidth = options.outWidth;
                    // Downscale factor against a 480 x 360 target: 4000 x 3000 gives min(8, 8) =
                    // 8, about 500 x 375. An image smaller than the target gives 0, which
                    // BitmapFactory treats as 1.
                    sampleSize = Math.min(imageWidth / 480, imageHeight / 360);

                    // Decodificar la imagen reducida
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    options.inPurgeable = true;
                    bitmap = BitmapFactory.decodeFile(Constants.PICTURES_FOLDER + "/" + imageName + ".jpg", options);

                    photoDir = new File(Constants.KML_FOLDER + "/files_" + sharedTimeStamp);
                    photoDir.mkdirs();
                    photoFile = new File(photoDir, "photo_" + sharedTimeStamp + ".jpg");
                    try {
                        FileOutputStream fos = new FileOutputStream(photoFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 75, bos);
                        bos.flush();
                        bos.close();
                        // The relative src matches the zip entry name added below, so a KMZ viewer
                        // can find the image inside the archive.
                        desc += "<img src='files/photo_" + sharedTimeStamp + ".jpg'/><br/>";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                placemark.addDescription(desc);
                try {
                    // The stored stamp yyyy-MM-dd HH:mm:ss is rewritten as yyyy-MM-ddTHH:mm:ssZ
                    // for KML; a stamp that fails to parse leaves the placemark without a time.
                    Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString(c.getColumnIndexOrThrow("stamp")));
                    String stamp = new SimpleDateFormat("yyyy-MM-dd").format(parsed);
                    stamp += "T" + new SimpleDateFormat("HH:mm:ss").format(parsed) + "Z";
                    placemark.addTimestamp(stamp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                kml.addPlacemark(placemark);

                c.close();
                try {
                    File kmlFolder = new File(Constants.KML_FOLDER);
                    kmlFolder.mkdirs();
                    File kmlFile = new File(Constants.KML_FOLDER, "poi_" + sharedTimeStamp + ".kml");
                    FileOutputStream fos = new FileOutputStream(kmlFile);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                    outputStreamWriter.write(kml.toString());
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                    byte[] buffer = new byte[1024];
                    // The KMZ holds the KML under its own name as the first entry.
                    kmzFile = new File(Constants.KML_FOLDER, "poi_" + sharedTimeStamp + ".kmz");
                    fos = new FileOutputStream(kmzFile);
                    ZipOutputStream zos = new ZipOutputStream(fos);
                    ZipEntry ze = new ZipEntry("poi_" + sharedTimeStamp + ".kml");
                    zos.putNextEntry(ze);
                    FileInputStream in = new FileInputStream(kmlFile.getAbsolutePath());
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    in.close();

                    // Insertar imageMarkerMap
                    if (photoFile!=null && photoFile.exists()) {
                        // The photo is added as a second entry before the archive is closed.
                        ze = new ZipEntry("files/photo_" + sharedTimeStamp + ".jpg");
                        zos.putNextEntry(ze);
                        in = new FileInputStream(photoFile.getAbsolutePath());
                        while ((len = in.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                        in.close();
                        photoFile.delete();
                        photoDir.delete();
                    }
                    zos.closeEntry();
                    zos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                success = true;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Same URI rule as elsewhere: a file URI before Android N, a FileProvider URI from N
            // on.
            if (success) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    shareToGMail(new String[0], getResources().getString(R.string.label_poi) + " " + getResources().getString(R.string.app_name), getResources().getString(R.string.msg_attached_file) + " " + kmzFile.getName(), Uri.fromFile(kmzFile));
                } else
                    shareToGMail(new String[0], getResources().getString(R.string.label_poi) + " " + getResources().getString(R.string.app_name), getResources().getString(R.string.msg_attached_file) + " " + kmzFile.getName(), FileProvider.getUriForFile(ITripActivity.this, "ibc.mobile.aispilot.provider", kmzFile));
            }
        }
    }

    // Exports every waypoint, ordered by _id, into one KMZ. Photos are named after each waypoint
    // id, so they do not overwrite each other in the shared temporary folder.
    private class SharePoisTask extends AsyncTask<Void, Void, Boolean> {
        private KmlModel kml;
        private File kmzFile;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            File photoDir = null;
            File photoFile = null;
            android.graphics.Bitmap bitmap;

            Cursor c = ITripActivity.this.getContentResolver().query(IbcProvider.WAYPOINT_URI, new String[] {
                    "_id", "stamp", "latitude", "longitude", "name", "notes", "imagefile"}, null, null, "_id");
            if (c != null) {
                String sharedTimeStamp = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());
                kml = new KmlModel();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    PlacemarkModel placemark = new PlacemarkModel(c.getDouble(c.getColumnIndexOrThrow("latitude")), c.getDouble(c.getColumnIndexOrThrow("longitude")));

                    placemark.addTitle(c.getString(c.getColumnIndexOrThrow("name")));
                    Long poiId = c.getLong(c.getColumnIndexOrThrow("_id"));
                    String desc = c.getString(c.getColumnIndexOrThrow("notes"));
                    String imageName = c.getString(c.getColumnIndexOrThrow("imagefile"));
                    if (imageName!=null && !imageName.equals("") && new File(Constants.PICTURES_FOLDER, imageName + ".jpg").exists()) {
                        // Determinate original imageMarkerMap size
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(Constants.PICTURES_FOLDER + "/" + imageName + ".jpg", options);
                        int imageHeight, imageWidth, sampleSize;
                        imageHeight = options.outHeight;
                        imageWidth = options.outWidth;
                        sampleSize = Math.min(imageWidth / 480, imageHeight / 360);

                        // Decodificar la imagen reducida
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = sampleSize;
                        options.inPurgeable = true;
                        bitmap = BitmapFactory.decodeFile(Constants.PICTURES_FOLDER + "/" + imageName + ".jpg", options);

                        photoDir = new File(Constants.KML_FOLDER + "/files_" + sharedTimeStamp);
                        photoDir.mkdirs();
                        photoFile = new File(photoDir, "photo_" + poiId.toString() + ".jpg");
                        try {
                            FileOutputStream fos = new FileOutputStream(photoFile);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 75, bos);
                            bos.flush();
                            bos.close();
                            desc += "<img src='files/photo_" + poiId.toString() + ".jpg'/><br/>";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    placemark.addDescription(desc);
                    try {
                        Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString(c.getColumnIndexOrThrow("stamp")));
                        String stamp = new SimpleDateFormat("yyyy-MM-dd").format(parsed);
                        stamp += "T" + new SimpleDateFormat("HH:mm:ss").format(parsed) + "Z";
                        placemark.addTimestamp(stamp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    kml.addPlacemark(placemark);

                    c.moveToNext();
                }

                c.close();
                try {
                    File kmlFolder = new File(Constants.KML_FOLDER);
                    kmlFolder.mkdirs();
                    File kmlFile = new File(Constants.KML_FOLDER, "pois_" + sharedTimeStamp + ".kml");
                    FileOutputStream fos = new FileOutputStream(kmlFile);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                    outputStreamWriter.write(kml.toString());
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                    byte[] buffer = new byte[1024];
                    kmzFile = new File(Constants.KML_FOLDER, "pois_" + sharedTimeStamp + ".kmz");
                    fos = new FileOutputStream(kmzFile);
                    ZipOutputStream zos = new ZipOutputStream(fos);
                    ZipEntry ze = new ZipEntry("pois_" + sharedTimeStamp + ".kml");
                    zos.putNextEntry(ze);
                    FileInputStream in = new FileInputStream(kmlFile.getAbsolutePath());
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    in.close();

                    // Insertar imageMarkerMap
                    if (photoDir!=null && photoDir.exists()) {
                        for (File file:photoDir.listFiles()) {
                            if (file.exists()) {
                                ze = new ZipEntry("files/" + file.getName());
                                zos.putNextEntry(ze);
                                in = new FileInputStream(file.getAbsolutePath());
                                while ((len = in.read(buffer)) > 0) {
                                    zos.write(buffer, 0, len);
                                }
                                in.close();
                                file.delete();
                            }
                        }
                        photoDir.delete();
                    }
                    zos.closeEntry();
                    zos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                success = true;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    shareToGMail(new String[0], getResources().getString(R.string.label_pois) + " " + getResources().getString(R.string.app_name), getResources().getString(R.string.msg_attached_file) + " " + kmzFile.getName(), Uri.fromFile(kmzFile));
                } else
                    shareToGMail(new String[0], getResources().getString(R.string.label_pois) + " " + getResources().getString(R.string.app_name), getResources().getString(R.string.msg_attached_file) + " " + kmzFile.getName(), FileProvider.getUriForFile(ITripActivity.this, "ibc.mobile.aispilot.provider", kmzFile));
            }
        }
    }

    // Exports one track as a single line placemark with its points in _id order. The file name
    // stamp has minute resolution and spaces in the track name become underscores, so a track
    // named Bay run gives trk_Bay_run_<stamp>.kml and .kmz.
    private class ShareTrackTask extends AsyncTask<Integer, Void, Boolean> {
        private KmlModel kml;
        private File kmzFile;

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean success = false;

            Cursor trackCursor = ITripActivity.this.getContentResolver().query(Uri.parse(IbcProvider.TRACK_URI + "/" + params[0].toString()), new String[] {"_id", "name", "stamp_ini"}, null , null, null);
            if (trackCursor!=null) {
                trackCursor.moveToFirst();
                // Points selected by track_id and sorted by _id, the order in which they were
                // inserted.
                Cursor trackPointCursor = ITripActivity.this.getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[] {"_id", "stamp", "latitude", "longitude", "track_id"}, "track_id = ?", new String[]{params[0].toString()}, "_id");
                if (trackPointCursor!=null) {
                    String sharedTimeStamp = new SimpleDateFormat("ddMMyyyyHHmm").format(new Date());
                    kml = new KmlModel();
                    LinePlacemarkModel line = new LinePlacemarkModel();
                    try {
                        Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(trackCursor.getString(trackCursor.getColumnIndexOrThrow("stamp_ini")));
                        String stamp = new SimpleDateFormat("yyyy-MM-dd").format(parsed);
                        stamp += "T" + new SimpleDateFormat("HH:mm:ss").format(parsed) + "Z";
                        line.addTimestamp(stamp);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    line.addTitle(trackCursor.getString(trackCursor.getColumnIndexOrThrow("name")));
                    kml.addLinePlacemark(line);
                    trackPointCursor.moveToFirst();
                    while (!trackPointCursor.isAfterLast()) {
                        // The line added above is the only one, hence index 0.
                        kml.getLinePlacemarks().get(0).addPoint(trackPointCursor.getDouble(trackPointCursor.getColumnIndexOrThrow("latitude")), trackPointCursor.getDouble(trackPointCursor.getColumnIndexOrThrow("longitude")));
                        trackPointCursor.moveToNext();
                    }
                    trackPointCursor.close();
                    try {
                        String track_name = trackCursor.getString(trackCursor.getColumnIndexOrThrow("name"));
                        // Only spaces are replaced; other characters of the name pass into the
                        // file name unchanged.
                        track_name = track_name.replace(' ','_');
                        File kmlFolder = new File(Constants.KML_FOLDER);
                        kmlFolder.mkdirs();
                        File kmlFile = new File(Constants.KML_FOLDER, "trk_" + track_name + "_" + sharedTimeStamp + ".kml");
                        FileOutputStream fos = new FileOutputStream(kmlFile);
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                        outputStreamWriter.write(kml.toString());
                        outputStreamWriter.flush();
                        outputStreamWriter.close();
                        byte[] buffer = new byte[1024];
                        kmzFile = new File(Constants.KML_FOLDER, "trk_" + track_name + "_" + sharedTimeStamp + ".kmz");
                        fos = new FileOutputStream(kmzFile);
                        ZipOutputStream zos = new ZipOutputStream(fos);
                        ZipEntry ze = new ZipEntry("trk_" + track_name + "_" + sharedTimeStamp + ".kml");
                        zos.putNextEntry(ze);
                        FileInputStream in = new FileInputStream(kmlFile.getAbsolutePath());
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                        in.close();
                        zos.closeEntry();
                        zos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    success = true;
                    trackCursor.close();
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    shareToGMail(new String[0], "Track" + " " + getResources().getString(R.string.app_name), getResources().getString(R.string.msg_attached_file) + " " + kmzFile.getName(), Uri.fromFile(kmzFile));
                } else
                    shareToGMail(new String[0], "Track" + " " + getResources().getString(R.string.app_name), getResources().getString(R.string.msg_attached_file) + " " + kmzFile.getName(), FileProvider.getUriForFile(ITripActivity.this, "ibc.mobile.aispilot.provider", kmzFile));
            }
        }
    }

    // Exports every track into one KMZ, one line placemark per track. Points are appended to the
    // last line added, which is the current track's line.
    private class ShareTracksTask extends AsyncTask<Void, Void, Boolean> {
        private KmlModel kml;
        private File kmzFile;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;

            Cursor tracksCursor = ITripActivity.this.getContentResolver().query(IbcProvider.TRACK_URI, new String[] {"_id", "name", "stamp_ini"}, null , null, null);
            if (tracksCursor!=null) {
                kml = new KmlModel();
                tracksCursor.moveToFirst();
                while (!tracksCursor.isAfterLast()) {
                    // One point query per track, with the track's _id read as a string for the
                    // selection argument.
                    Cursor trackPointCursor = ITripActivity.this.getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"_id", "stamp", "latitude", "longitude", "track_id"}, "track_id = ?", new String[]{tracksCursor.getString(tracksCursor.getColumnIndexOrThrow("_id"))}, "_id");
                    if (trackPointCursor != null) {
                        LinePlacemarkModel line = new LinePlacemarkModel();
                        kml.addLinePlacemark(line);
                        try {
                            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(tracksCursor.getString(tracksCursor.getColumnIndexOrThrow("stamp_ini")));
                            String stamp = new SimpleDateFormat("yyyy-MM-dd").format(parsed);
                            stamp += "T" + new SimpleDateFormat("HH:mm:ss").format(parsed) + "Z";
                            line.addTimestamp(stamp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        line.addTitle(tracksCursor.getString(tracksCursor.getColumnIndexOrThrow("name")));
                        trackPointCursor.moveToFirst();
                        while (!trackPointCursor.isAfterLast()) {
                            kml.getLinePlacemarks().get(kml.getLinePlacemarks().size()-1).addPoint(trackPointCursor.getDouble(trackPointCursor.getColumnIndexOrThrow("latitude")), trackPointCursor.getDouble(trackPointCursor.getColumnIndexOrThrow("longitude")));
                            trackPointCursor.moveToNext();
                        }
                        trackPointCursor.close();
                    }
                    tracksCursor.moveToNext();
                }
                tracksCursor.close();
                String sharedTimeStamp = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());
                try {
                    File kmlFolder = new File(Constants.KML_FOLDER);
                    kmlFolder.mkdirs();
                    File kmlFile = new File(Constants.KML_FOLDER, "tracks_" + sharedTimeStamp + ".kml");
                    FileOutputStream fos = new FileOutputStream(kmlFile);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                    outputStreamWriter.write(kml.toString());
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                    byte[] buffer = new byte[1024];
                    kmzFile = new File(Constants.KML_FOLDER, "tracks_" + sharedTimeStamp + ".kmz");
                    fos = new FileOutputStream(kmzFile);
                    ZipOutputStream zos = new ZipOutputStream(fos);
                    ZipEntry ze = new ZipEntry("tracks_" + sharedTimeStamp + ".kml");
                    zos.putNextEntry(ze);
                    FileInputStream in = new FileInputStream(kmlFile.getAbsolutePath());
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    in.close();
                    zos.closeEntry();
                    zos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                success = true;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    shareToGMail(new String[0], "Tracks" + " " + getResources().getString(R.string.app_name), getResources().getString(R.string.msg_attached_file) + " " + kmzFile.getName(), Uri.fromFile(kmzFile));
                } else
                    shareToGMail(new String[0], "Tracks" + " " + getResources().getString(R.string.app_name), getResources().getString(R.string.msg_attached_file) + " " + kmzFile.getName(), FileProvider.getUriForFile(ITripActivity.this, "ibc.mobile.aispilot.provider", kmzFile));
            }
        }
    }

    private class CalcMeetingTask extends AsyncTask<Integer, Void, Boolean> {
        public CalcMeetingTask(View view) {
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return null;
        }
    }

    // Fallback content for drawer positions without a screen of their own: it inflates a plain
    // layout and reports its section number for the title. It must be attached to an
    // ITripActivity, since onAttach casts to it.
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The number travels in the arguments so it survives recreation, when the fragment is
         * rebuilt through the empty constructor.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Empty public constructor needed by the fragment manager to recreate the fragment.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_itrip, container, false);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((ITripActivity) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    // Writes one track's showing flag; 0 hides it and any other value shows it.
    @Override
    public void onTrackListShowClick(Integer trackId, Integer showing) {
        ContentValues values = new ContentValues();
        values.put("showing", showing);
        this.getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId.toString()), values, null, null);
        if (showing==0)
            Toast.makeText(this, getResources().getString(R.string.label_hidden), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getResources().getString(R.string.label_visible), Toast.LENGTH_SHORT).show();
    }

    // As for routes: a hidden track is made visible, the map is brought up at once and centred on
    // the track.
    @Override
    public void onTrackListSnapClick(Integer trackId, Integer showing) {
        if (showing==0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            this.getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId.toString()), values, null, null);

        }
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        mapFrag.snapToTrack(trackId);
    }

    // The track being recorded is not deleted; a dialog is shown instead. Any other track loses
    // its row and then all points with that track_id.
    @Override
    public void onTrackListDelete(int id) {
        if (this.mBound && this.mService.isTracking() && this.mService.getTrackId()==id)
            TrackRecordingDeleteDialogFragment.newInstance().show(getSupportFragmentManager(), TRACK_RECORDING_DELETE_DIALOG_TAG);
        else {
            this.getContentResolver().delete(Uri.parse(IbcProvider.TRACK_URI + "/" + id), null, null);
            this.getContentResolver().delete(IbcProvider.TRACKPOINT_URI, "track_id = ?", new String[] { Integer.toString(id) });
        }
    }

    // Sends subject, body and attachment through ACTION_SEND. Among matching activities, the last
    // one whose package ends in .gm or whose class name contains gmail is targeted directly; if
    // none matches, the intent stays implicit and the system resolves it. Recipients are passed as
    // given, an empty array in every call in this class.
    public void shareToGMail(String[] recipients, String subject, String body, Uri attachmentUri) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
        ResolveInfo best = null;
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.endsWith(".gm")
                    || info.activityInfo.name.toLowerCase().contains("gmail"))
                best = info;
        }
        if (best != null)
            intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        startActivity(intent);
    }

    // Writes one waypoint's showing flag and confirms with a toast.
    @Override
    public void onWayPointListShowClick(Integer waypointId, Integer showing) {
        ContentValues values = new ContentValues();
        values.put("showing", showing);
        this.getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + waypointId.toString()), values, null, null);
        if (showing==0)
            Toast.makeText(this, getResources().getString(R.string.label_hidden), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getResources().getString(R.string.label_visible), Toast.LENGTH_SHORT).show();
    }

    // A hidden waypoint is made visible, then the map is brought up and centred on it.
    @Override
    public void onWayPointListSnapClick(Integer waypointId, Integer showing) {
        if (showing==0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            this.getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + waypointId.toString()), values, null, null);

        }
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        mapFrag.snapToPoi(waypointId);
    }

    // currWpt is the waypoint being followed when the routing type is 1, otherwise 0; both ids go
    // to the start dialog.
    @Override
    public void onWayPointListNavClick(Integer waypointId, Integer showing) {
        long currWpt = 0;

        if (this.mBound && this.mService.getRoutingType().equals(1))
            currWpt = this.mService.getWptId();

        StartNavPointDialogFragment navigationPoiDialog = StartNavPointDialogFragment.newInstance(waypointId, currWpt);
        navigationPoiDialog.show(getSupportFragmentManager(), NAVIGATION_POINT_DIALOG_TAG);
    }

    // Both waypoint share callbacks hand the work to a task that runs off the main thread and
    // opens the mail intent when done.
    @Override
    public void onWayPointsShare() {
        SharePoisTask sharePoisTask = new SharePoisTask();
        sharePoisTask.execute();
    }

    @Override
    public void onWayPointShare(int waypointId) {
        SharePoiTask sharePoiTask = new SharePoiTask();
        sharePoiTask.execute(waypointId);
    }

    // Index into the service's live routing list; the map is brought up first, then centred on
    // that point.
    @Override
    public void onRoutingListSnapClick(int index) {
        RoutingPoint point = this.mService.getRoutingList().get(index);
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        mapFrag.snapToRoutePoint(point);
    }

    // The flag is kept in two places: the in-memory routing point and its route point row, found
    // by pointId.
    @Override
    public void onRoutingListFavCheck(int index, boolean checked) {
        if (this.mBound && this.mService.isRouting()) {
            this.mService.getRoutingList().get(index).setFavourite(checked);
            ContentValues values = new ContentValues();
            values.put("favourite", checked?1:0);
            this.getContentResolver().update(Uri.parse(IbcProvider.ROUTEPOINT_URI + "/" + this.mService.getRoutingList().get(index).pointId), values, null, null);
        }
    }

    // One point highlighted at a time: highlights are cleared in the service and in every route
    // point row, then the chosen point takes the new state, so unchecking leaves none highlighted.
    @Override
    public void onRoutingListHighlightClick(int index, boolean checked) {
        if (this.mBound && this.mService.isRouting()) {
            this.mService.clearRoutingHighlighted();
            this.mService.getRoutingList().get(index).setHighlighted(checked);
            ContentValues values1 = new ContentValues();
            values1.put("highlighted", 0);
            this.getContentResolver().update(IbcProvider.ROUTEPOINT_URI, values1, null, null);
            ContentValues values2 = new ContentValues();
            values2.put("highlighted", checked?1:0);
            this.getContentResolver().update(Uri.parse(IbcProvider.ROUTEPOINT_URI + "/" + this.mService.getRoutingList().get(index).pointId), values2, null, null);
        }
    }

    // Opens the marker dialog for a stored point (poiId above 0) or a new one (0). The current
    // waypoint target, target and own coordinates, distance, bearing and unit go into the
    // arguments. With no latLong the service position is used, so the dialog opens at the own
    // position.
    public void showMarkerDialog(int poiId, LatLong latLong) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        MarkerDialogFragment markerDialog = MarkerDialogFragment.newInstance();

        long currWpt = 0;
        if (this.mBound && this.mService.getRoutingType().equals(1))
            currWpt = this.mService.getWptId();

        Bundle mybundle = new Bundle();

        mybundle.putInt("_id", poiId);

        if (latLong==null)
            latLong = new LatLong(mService.getLatitude(), mService.getLongitude());

        if (latLong!=null) {
            String measureUnit = preferences.getString("measureUnit", this.getResources().getString(R.string.pref_measure_unit_default));
            mybundle.putInt("currId", (int) currWpt);
            mybundle.putDouble("latitude", latLong.latitude);
            mybundle.putDouble("longitude", latLong.longitude);
            mybundle.putDouble("myLatitude", mService.getLatitude());
            mybundle.putDouble("myLongitude", mService.getLongitude());
            String distanceString = FormatUtils.formatDistance(MapUtils.distanceBetween(this.mService.getLatitude(), this.mService.getLongitude(), latLong.latitude, latLong.longitude), measureUnit);
            String bearingString = FormatUtils.formatBearing(MapUtils.bearingBetween(this.mService.getLatitude(), this.mService.getLongitude(), latLong.latitude, latLong.longitude));
            mybundle.putString("distance", distanceString);
            mybundle.putString("bearing", bearingString);
            mybundle.putString("measureunit", measureUnit);
        }

        markerDialog.setArguments(mybundle);

        markerDialog.show(ft, MARKER_DIALOG_TAG);
    }

    @Override
    public void onMarkerDialogDismiss() {
        // Removes the temporary tool marker once the dialog closes.
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag!=null && mapFrag.isVisible())
            mapFrag.removeToolMarker();
    }

    // Adds the marker of a newly inserted point to a visible map.
    @Override
    public void onMarkerInsert(Uri poiUri) {
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag!=null && mapFrag.isVisible())
            mapFrag.showPoiMarker(poiUri);
    }

    @Override
    public void onMarkerDelete(int poiId) {
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag!=null && mapFrag.isVisible())
            mapFrag.deletePoiMarker(poiId);
    }

    // Redraws an edited point by removing its marker and adding it again from its row.
    @Override
    public void onMarkerEdit(int poiId) {
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag!=null && mapFrag.isVisible()) {
            mapFrag.deletePoiMarker(poiId);
            mapFrag.showPoiMarker(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId));
        }
    }

    // Switches the service to AIS over Wi-Fi with the given network name and key; the menu and bar
    // updates are wrapped so a failure there is only printed.
    @Override
    public void onAisWifiConnect(String _ssid, String _key) {
        if (this.mBound) {
            this.mService.startGpsModeAisWifi(_ssid, _key);
            this.currentGpsMode = LocationService.GPS_MODE_AIS_WIFI;
            try {
                this.updateGpsModeMenu();
                this.updateMapAisBarVisibility();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Star toggles the ship's window: an open one is dismissed; otherwise a window is created,
    // then every showing window is dismissed while their entries stay in shipWindows for
    // reShowAisWindows. dataChangeSignal is broadcast in both cases.
    @Override
    public void onAisRowStarClick(Integer mmsi) {
        if (shipWindows!=null) {
            if (shipWindows.get(mmsi)!=null) {
                // Si el buque ya tenia ventana, cerrarla
                dismissAisWindow(mmsi);
            } else {
                // Si el buque no estaba marcado crear la ventana
                createAisWindow(mmsi);
                // Ocultar el resto de las ventanas AIS existentes
                hideAisWindows();
            }
            this.sendBroadcast(new Intent("dataChangeSignal"));
        }
    }

    // Brings up the map if it does not exist yet. A ship without a window gets one and the map
    // centres on it; a ship that already has a window is left as it is.
    @Override
    public void onAisRowSnapClick(Integer mmsi) {
        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        // Si el mapa no es el activo asignarlo
        if (mapFrag==null) {
            mNavigationDrawerFragment.selectItem(0);
            getSupportFragmentManager().executePendingTransactions();
            mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        }
        // Si el buque no estaba marcado ponerlo marcado
        if (shipWindows!=null && shipWindows.get(mmsi)==null) {
            createAisWindow(mmsi);
            mapFrag.snapToAisShip(mmsi);
        }
    }

    // One ship dialog at a time: an earlier one under SHIP_DIALOG_TAG is removed in the same
    // transaction.
    public void showAisShipDialog(int mmsi) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag(SHIP_DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ShipDialogFragment shipDialog = ShipDialogFragment.newInstance();
        Bundle mybundle = new Bundle();

        mybundle.putInt("mmsi", mmsi);

        shipDialog.setArguments(mybundle);

        shipDialog.show(ft, SHIP_DIALOG_TAG);
    }

    // Hide and show act on the dialog window only; the fragment stays added, so
    // reShowAisShipDialog brings the same dialog back.
    public void hideAisShipDialog() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag(SHIP_DIALOG_TAG);
        if (prev != null)
            ((DialogFragment)prev).getDialog().hide();
    }

    public void reShowAisShipDialog() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag(SHIP_DIALOG_TAG);
        if (prev != null)
            ((DialogFragment)prev).getDialog().show();
    }

    // Returns the live map rather than a copy; changes made through it affect this activity's
    // windows.
    public Map<Integer, PopupWindow> getShipWindows() {return this.shipWindows;}

    // Creates the popup for a ship on first use, wiring the close, more, centre and meeting-text
    // controls, or reuses the existing one. It is shown at the container centre if not already
    // showing, made draggable, its position stored in the view tag, and when bound the vessel is
    // flagged starred and its figures filled in.
    public void createAisWindow(final Integer mmsi) {
        // Crear o recuperar la ventana para el buque con mmsi dado
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout;
        // Si era la primera vez que se seleccionaba el buque crear su ventana
        if (this.shipWindows.get(mmsi)==null) {
            // Inflated without a parent, since the PopupWindow supplies its own window.
            layout = inflater.inflate(R.layout.fragment_dialog_ais_ship, null);
            shipWindows.put(mmsi, new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            final LinearLayout moreLayout = (LinearLayout) layout.findViewById(R.id.moreLayout);
            ImageView closeButton = (ImageView) layout.findViewById(R.id.infoCloseButton);
            ImageView moreButton = (ImageView) layout.findViewById(R.id.moreButton);
            ImageView snapToTargetButton = (ImageView) layout.findViewById(R.id.snapToTargetButton);
            TextView meetingTextView = (TextView) layout.findViewById(R.id.meetingTextView);

            // Listener para el boton de cerrar
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissAisWindow(mmsi);
                }
            });

            // Listener para el clic en el boton "Mas"
            moreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (moreLayout.getVisibility()==View.GONE)
                        moreLayout.setVisibility(View.VISIBLE);
                    else
                        moreLayout.setVisibility(View.GONE);
                    // TODO: crecer la ventana para acomodar los datos extras
                }
            });

            // Listener para el clic en el texto del encuentro
            meetingTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MeetingPoint meetingPoint = ((MeetingPoint)v.getTag());
                    MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                    if (mapFrag!=null && mapFrag.isVisible())
                        mapFrag.snapToMeetingOvertakePoint(meetingPoint);
                }
            });

            // Listener para el clic en el boton "Centrar"
            snapToTargetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                    if (mapFrag!=null && mapFrag.isVisible())
                        mapFrag.snapToAisShip(mmsi);
                }
            });
        } else {
            layout = shipWindows.get(mmsi).getContentView();
        }

        // Desplegar la ventana si no estaba desplegada
        if (!shipWindows.get(mmsi).isShowing())
            shipWindows.get(mmsi).showAtLocation(container, Gravity.NO_GRAVITY, container.getWidth()/2, container.getHeight()/2);

        // Listener para touch en menu flotante para que pueda ser movido
        layout.setOnTouchListener(new View.OnTouchListener() {
            // Dragging: ACTION_DOWN keeps the touch offset inside the view; on ACTION_MOVE the
            // window's top-left becomes the raw screen point minus that offset, so a touch down at
            // (30, 10) moved to (400, 300) puts the window at (370, 290). ACTION_UP stores the
            // final on-screen location in the tag. Returning true consumes every event.
            int orgX, orgY;
            int offsetX, offsetY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        orgX = (int) event.getX();
                        orgY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        offsetX = (int) event.getRawX() - orgX;
                        offsetY = (int) event.getRawY() - orgY;
                        // Width and height of -1 keep the current size; true forces the move even
                        // if nothing else changed.
                        shipWindows.get(mmsi).update(offsetX, offsetY, -1, -1, true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Guardar en el tag del view la posicion de su ventana
                        int[] location = new int[2];
                        shipWindows.get(mmsi).getContentView().getLocationOnScreen(location);
                        v.setTag(location);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Guardar su ubicacion inicial
        int[] location = new int[2];
        shipWindows.get(mmsi).getContentView().getLocationOnScreen(location);
        layout.setTag(location);

        // starred 1 marks the vessel in the service's AIS map; dismissAisWindow sets it back to 0.
        if (mBound) {
            AisVesselModel model = mService.getAisMap().get(mmsi);
            model.starred = 1;
            refreshAisWindow(model);
        }
    }

    // Rebuilds windows after recreation from the three parallel arrays saved in
    // onSaveInstanceState, showing each at its saved x, y while the map is on screen. fmmsi is a
    // final copy of the key for the listeners. Unlike createAisWindow, starred is not set here.
    public void reCreateAisWindows(int[] mmsiArray, int[] xArray, int[] yArray) {
        int mmsi, x, y;

        // Crear o recuperar las ventana para los buques con mmsi dado
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout;
        // Si era la primera vez que se seleccionaba el buque crear su ventana
        for (int i=0; i<mmsiArray.length; i++) {
            mmsi = mmsiArray[i];
            x = xArray[i];
            y = yArray[i];
            final int fmmsi = mmsi;
            if (this.shipWindows.get(mmsi) == null) {
                layout = inflater.inflate(R.layout.fragment_dialog_ais_ship, null);
                shipWindows.put(mmsi, new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                final LinearLayout moreLayout = (LinearLayout) layout.findViewById(R.id.moreLayout);
                ImageView closeButton = (ImageView) layout.findViewById(R.id.infoCloseButton);
                ImageView moreButton = (ImageView) layout.findViewById(R.id.moreButton);
                ImageView snapToTargetButton = (ImageView) layout.findViewById(R.id.snapToTargetButton);
                TextView meetingTextView = (TextView) layout.findViewById(R.id.meetingTextView);

                // Listener para el boton de cerrar
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissAisWindow(fmmsi);
                    }
                });

                // Listener para el clic en el boton "Mas"
                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (moreLayout.getVisibility()==View.GONE)
                            moreLayout.setVisibility(View.VISIBLE);
                        else
                            moreLayout.setVisibility(View.GONE);
                        // TODO: crecer la ventana para acomodar los datos extras
                    }
                });

                // Listener para el clic en el boton "Centrar"
                snapToTargetButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                        if (mapFrag != null && mapFrag.isVisible())
                            mapFrag.snapToAisShip(fmmsi);
                    }
                });

                // Listener para el clic en el texto del encuentro
                meetingTextView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MeetingPoint meetingPoint = ((MeetingPoint) v.getTag());
                        MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                        if (mapFrag!=null && mapFrag.isVisible())
                            mapFrag.snapToMeetingOvertakePoint(meetingPoint);
                    }
                });

            } else {
                layout = shipWindows.get(mmsi).getContentView();
            }

            // Desplegar la ventana si no estaba desplegada
            MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
            // With the map not on screen the window is not shown, but its entry exists and
            // reShowAisWindows can show it later.
            if (mapFrag!=null && mapFrag.isVisible()) {
                if (!shipWindows.get(mmsi).isShowing())
                    shipWindows.get(mmsi).showAtLocation(container, Gravity.NO_GRAVITY, x, y);
            }

            // Listener para touch en menu flotante para que pueda ser movido
            layout.setOnTouchListener(new View.OnTouchListener() {
                int orgX, orgY;
                int offsetX, offsetY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            orgX = (int) event.getX();
                            orgY = (int) event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            offsetX = (int) event.getRawX() - orgX;
                            offsetY = (int) event.getRawY() - orgY;
                            shipWindows.get(fmmsi).update(offsetX, offsetY, -1, -1, true);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Guardar en el tag del view la posicion de su ventana
                            int[] location = new int[2];
                            shipWindows.get(fmmsi).getContentView().getLocationOnScreen(location);
                            v.setTag(location);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });

            // Guardar su ubicacion inicial
            int[] location = new int[2];
            shipWindows.get(fmmsi).getContentView().getLocationOnScreen(location);
            layout.setTag(location);

            if (mBound) {
                AisVesselModel model = mService.getAisMap().get(fmmsi);
                refreshAisWindow(model);
            }
        }
    }

    // Closes and forgets one window, clears the vessel's starred flag when bound, and drops its
    // meeting marker from a visible map; an mmsi without a window does nothing.
    public void dismissAisWindow(Integer mmsi) {
        if (this.shipWindows!=null && this.shipWindows.get(mmsi)!=null) {
            // Cerrar la ventana si esta desplegada y olvidarla
            if (this.shipWindows.get(mmsi).isShowing())
                this.shipWindows.get(mmsi).dismiss();
            // Removed from the map, so the next star or snap creates a fresh window.
            this.shipWindows.remove(mmsi);
            if (mBound) {
                AisVesselModel model = mService.getAisMap().get(mmsi);
                model.starred = 0;
            }
            MapFragment mapFrag = (MapFragment)getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
            if (mapFrag!=null && mapFrag.isVisible())
                mapFrag.dropMeetingMarker(mmsi);
        }
    }

    // Fills a window with the vessel's figures. Length is to_bow + to_stern and beam to_port +
    // to_starboard, e.g. 150 + 30 gives 180; a missing part shows N/D. CPA is computed only when
    // own and vessel positions are both known; otherwise its fields are cleared.
    public void refreshAisWindow(AisVesselModel model) {
        View view = shipWindows.get(model.mmsi).getContentView();
        TextView mixedView = (TextView)view.findViewById(R.id.mixedView);
        TextView velView = (TextView)view.findViewById(R.id.velView);
        TextView distView = (TextView)view.findViewById(R.id.distView);
        TextView couView = (TextView)view.findViewById(R.id.couView);
        TextView rumboView = (TextView)view.findViewById(R.id.rumboView);
        TextView callView = (TextView)view.findViewById(R.id.callView);
        TextView shipLengthView = (TextView)view.findViewById(R.id.shipLengthView);
        TextView shipSleeveView = (TextView)view.findViewById(R.id.shipSleeveView);
        TextView draughtView = (TextView)view.findViewById(R.id.draughtView);
        TextView hdgView = (TextView)view.findViewById(R.id.hdgView);
        TextView cpaView = (TextView)view.findViewById(R.id.cpaView);
        TextView tcpaView = (TextView)view.findViewById(R.id.tcpaView);
        LinearLayout meetingLayoutView = (LinearLayout)view.findViewById(R.id.meetingLayout);
        TextView meetingLabelView = (TextView)view.findViewById(R.id.meetingLabelView);
        TextView meetingTextView = (TextView)view.findViewById(R.id.meetingTextView);

        // The display name falls back to the MMSI, then to an empty string.
        String vesselName = model.vessel_name!=null && !model.vessel_name.trim().equals("") ? model.vessel_name.trim() : model.mmsi!=null ? model.mmsi.toString() : "";

        mixedView.setText(vesselName);
        String measureUnit = preferences.getString("measureUnit", this.getString(R.string.pref_measure_unit_default));
        String distanceString = FormatUtils.formatDistance(model.distanceTo, measureUnit);
        distView.setText(distanceString);
        String bearingToString = FormatUtils.formatBearing(model.bearingTo);
        couView.setText(bearingToString);
        String courseString = FormatUtils.formatBearing(model.course);
        rumboView.setText(courseString);
        String speedString = FormatUtils.formatSpeed(model.speed, measureUnit);
        velView.setText(speedString);
        callView.setText(model.call_sign!=null?model.call_sign:"N/D");
        shipLengthView.setText(model.to_bow!=null&&model.to_stern!=null?Integer.toString(model.to_bow+model.to_stern):"N/D");
        shipSleeveView.setText(model.to_port!=null&&model.to_starboard!=null?Integer.toString(model.to_port+model.to_starboard):"N/D");
        draughtView.setText(model.draught!=null?model.draught.toString():"N/D");
        hdgView.setText(model.heading!=null&&model.heading!=LocationService.HEADING_NO_DISPONIBLE?model.heading.toString() + "°":"N/D");
        if (mBound) {
            // The NOT_AVAILABLE constants mark a missing fix; any one of the four missing skips
            // the CPA part.
            if (mService.getLatitude()!=LocationService.LATITUDE_NOT_AVAILABLE && mService.getLongitude()!=LocationService.LONGITUDE_NOT_AVAILABLE && model.latitude!=LocationService.LATITUDE_NOT_AVAILABLE && model.longitude!=LocationService.LONGITUDE_NOT_AVAILABLE) {
                // Mi posicion actual
                LatLong myPos = new LatLong(mService.getLatitude(), mService.getLongitude());

                // My destination point
                LatLong myDest = MapUtils.getDestinationPoint(myPos, mService.getBearing(), mService.getSpeed() * 1852.0 / 60.0 / 60.0);

                // Model position and dest
                LatLong modelPos = new LatLong(model.latitude, model.longitude);
                // Knots to metres per second: speed * 1852 / 3600, so 10 kn gives about 5.14 m and
                // each destination point lies one second ahead. A missing vessel speed counts as
                // 0.
                double modelSpeed = model.speed!=null?model.speed:0;
                LatLong modelDest = MapUtils.getDestinationPoint(modelPos, model.course, modelSpeed * 1852.0 / 60.0 / 60.0);

                // Obtener proyeccion
                Projection merc = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:3857");

                // Positions and one-second-ahead points are projected with EPSG:3857 so both
                // tracks share one planar x, y frame for CPACalc; Point2D takes longitude as x and
                // latitude as y.
                Point2D.Double modelPosProj = new Point2D.Double(model.longitude, model.latitude);
                modelPosProj = merc.transform(modelPosProj, new Point2D.Double(0, 0));
                Point2D.Double modelDestProj = new Point2D.Double(modelDest.longitude, modelDest.latitude);
                modelDestProj = merc.transform(modelDestProj, new Point2D.Double(0, 0));

                Point2D.Double myPosProj = new Point2D.Double(mService.getLongitude(), mService.getLatitude());
                myPosProj = merc.transform(myPosProj, new Point2D.Double(0, 0));
                Point2D.Double myDestProj = new Point2D.Double(myDest.longitude, myDest.latitude);
                myDestProj = merc.transform(myDestProj, new Point2D.Double(0, 0));

                // Each velocity is the projected offset covered in one second.
                Vector myVel = new Vector((float) (myDestProj.x-myPosProj.x), (float) (myDestProj.y-myPosProj.y));
                Vector modelVel = new Vector((float) (modelDestProj.x-modelPosProj.x), (float) (modelDestProj.y-modelPosProj.y));

                Track t0 = new Track(new Point((float) myPosProj.x, (float) myPosProj.y), myVel);
                Track t1 = new Track(new Point((float) modelPosProj.x, (float) modelPosProj.y), modelVel);
                // cpa_time comes out in seconds because the velocities are per second.
                float cpa_time = CPACalc.cpa_time(t0, t1);
                float cpa_dist = CPACalc.cpa_distance(t0, t1);
                // Seconds to H:M:S: 3725.4 s is 1.0348 h, so h = 1, the remaining 2.09 minutes
                // give m = 2 and 5.4 seconds, shown as 01:02:05. A negative time means the closest
                // point is already past, and a message replaces both figures.
                double hours = cpa_time/3600.0;
                double h =  (long) hours;
                double minutes = (hours - h)*60;
                double m = (long) minutes;
                double secondes = (minutes - m)*60;
                tcpaView.setText(cpa_time>=0?String.format("%02d", (int)h) + ":" + String.format("%02d", (int)m) + ":" + String.format("%02d", (int)secondes):getResources().getString(R.string.msg_cpa_already));
                // The distance is rounded half up to whole units and given an m suffix.
                cpaView.setText(cpa_time>=0?new BigDecimal(cpa_dist).setScale(0, BigDecimal.ROUND_HALF_UP).toString()+"m":getResources().getString(R.string.msg_cpa_already));

                // TODO: Reubicar y dibujar las marcas de encuentro que no necesiten refrescarse cada 10 segundos
                if (model.meetingPoint!=null) {
                    // A meeting or overtaking point shows its label and the names of its two
                    // points; the point is kept in the text view's tag for the click handler that
                    // centres the map on it.
                    meetingLayoutView.setVisibility(View.VISIBLE);
                    meetingTextView.setTag(model.meetingPoint);
                    if (model.meetingPoint.getType() == MeetingPoint.MEETING)
                        meetingLabelView.setText(getResources().getString(R.string.label_meeting));
                    else if (model.meetingPoint.getType() == MeetingPoint.OVERTAKING)
                        meetingLabelView.setText(getResources().getString(R.string.label_overtaking));

                    meetingTextView.setText(model.meetingPoint.basePoint.name + " -> " + model.meetingPoint.endPoint.name);

                } else {
                    meetingLayoutView.setVisibility(View.GONE);
                }
            } else {
                tcpaView.setText("");
                cpaView.setText("");
            }
        }
    }

    // Dismisses every showing window but keeps the entries, with their tagged positions, for
    // reShowAisWindows.
    public void hideAisWindows() {
        PopupWindow pw;

        if (this.shipWindows!=null) {
            for (Map.Entry<Integer, PopupWindow> popupWindowEntry : this.shipWindows.entrySet()) {
                pw = popupWindowEntry.getValue();
                if (pw.isShowing())
                    pw.dismiss();
            }
        }
    }

    // Shows each hidden window again at the on-screen position stored in its tag.
    public void reShowAisWindows() {
        PopupWindow pw;
        int loc[];

        if (this.shipWindows!=null && this.shipWindows.size()>0) {
            for (Map.Entry<Integer, PopupWindow> popupWindowEntry : this.shipWindows.entrySet()) {
                pw = popupWindowEntry.getValue();
                if (!pw.isShowing()) {
                    loc = (int[])pw.getContentView().getTag();
                    pw.showAtLocation(container, Gravity.NO_GRAVITY, loc[0], loc[1]);
                }
            }
        }
    }

    // The picked date is forwarded to the export dialog if it is still open; otherwise it is
    // dropped.
    @Override
    public void onAisExportDateSet(int year, int month, int day) {
        // Callback desde el picker date
        AisExportDialogFragment fragment = (AisExportDialogFragment)getSupportFragmentManager().findFragmentByTag(AIS_EXPORT_DIALOG_TAG);
        if (fragment!=null)
            fragment.updateDate(year, month, day);
    }

    // The picked time is forwarded the same way as the date.
    @Override
    public void onAisExportTimeSet(int hour, int minute) {
        // Callback desde el picker time
        AisExportDialogFragment fragment = (AisExportDialogFragment)getSupportFragmentManager().findFragmentByTag(AIS_EXPORT_DIALOG_TAG);
        if (fragment!=null)
            fragment.updateTime(hour, minute);
    }

    // Shares an exported AIS file from AIS_FOLDER, with the same URI rule by Android version as
    // the KMZ exports.
    @Override
    public void onAisShare(String _filename) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            this.shareToGMail(new String[0], getResources().getString(R.string.app_name)+" - "+getResources().getString(R.string.title_dialog_export_ais), getResources().getString(R.string.msg_attached_file)+" "+_filename, Uri.fromFile(new File(Constants.AIS_FOLDER, _filename)));
        } else
            this.shareToGMail(new String[0], getResources().getString(R.string.app_name)+" - "+getResources().getString(R.string.title_dialog_export_ais), getResources().getString(R.string.msg_attached_file)+" "+_filename, FileProvider.getUriForFile(this, "ibc.mobile.aispilot.provider", new File(Constants.AIS_FOLDER, _filename)));
    }

    // Plays an exported AIS file in simulation, with the same steps as picking one through the
    // file picker.
    @Override
    public void onAisPlay(String _filename) {
        this.currentAisFileName = new File(Constants.AIS_FOLDER, _filename).getAbsolutePath();
        if (mBound) {
            showLoadingBar();
            setMapAisPlayTextView(getResources().getString(R.string.label_buffering));
            mService.startGpsModeAisSim(currentAisFileName, 0);
            currentGpsMode = LocationService.GPS_MODE_AISSIM;
            updateGpsModeMenu();
            updateMapAisBarVisibility();
        }
    }

    @Override
    public void onAisExportFailed(String _error) {
        Toast.makeText(this, _error, Toast.LENGTH_SHORT).show();
    }

    // Confirming the notice dialog opens the GPX picker.
    @Override
    public void onAcceptPressed() {
        this.startGpxFilePicker();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Mostrar el dialogo de importacion del KML elegido, una vez reanudados los fragments
        String kmlPath = this.selectedKml;
        // Cleared before the dialog is shown, so it opens once per pick even though this runs on
        // every resume.
        if (kmlPath!=null) {
            this.selectedKml = null;
            showImportKmlDialog(kmlPath);
        }
    }

    // Chooses what to import from the screen on top: a visible track list gives lines only, a
    // visible waypoint list gives points only, and any other screen gives both. The track list is
    // checked first, so it wins if both are visible.
    private void showImportKmlDialog(String filepath) {
        WayPointListFragment poisFrag = (WayPointListFragment)getSupportFragmentManager().findFragmentByTag(WAYPOINT_LIST_FRAGMENT_TAG);
        boolean points = false;
        boolean lines = poisFrag==null || !poisFrag.isVisible();
        TrackListFragment tracksFrag = (TrackListFragment)getSupportFragmentManager().findFragmentByTag(TRACK_LIST_FRAGMENT_TAG);
        if (tracksFrag!=null && tracksFrag.isVisible())
            lines = true;
        else
            points = true;
        ImportKmlDialogFragment.newInstance(filepath, points, lines).show(getSupportFragmentManager(), IMPORT_KML_DIALOG_TAG);
    }

    // False whenever unbound, so callers do not need to check mBound themselves.
    public boolean isTracking() {
        return this.mBound && this.mService.isTracking();
    }

    public int getCurrentGpsMode() {
        return this.currentGpsMode;
    }

    public String getCurrentAisFileName() {
        return this.currentAisFileName;
    }

    @Override
    public void onTrackDialogDismissed() {
        TrackListFragment trackListFragment = (TrackListFragment)getSupportFragmentManager().findFragmentByTag(TRACK_LIST_FRAGMENT_TAG);
        if (trackListFragment!=null && trackListFragment.isVisible())
            trackListFragment.restartLoader();
    }

    // Flips sharing; a missing value counts as off before the flip.
    @Override
    public void onSharePosition() {
        sharePosPrefs.putBoolean(SHAREPOS, !sharePosPrefs.getBoolean(SHAREPOS, false));
        sharePosPrefs.save();
    }

    @Override
    public void onConfirmClearCache() {
        ClearTilesFolderTask cleanTilesTask = new ClearTilesFolderTask();
        cleanTilesTask.execute();
    }

    // Opens the sharing dialog with the current switch and the stored name, empty when none has
    // been saved.
    public void openSharePosDialog() {
        SharePositionDialogFragment dialog = SharePositionDialogFragment.newInstance(isSharingPos(), sharePosPrefs.getString(SHARENAME,""));
        dialog.show(getSupportFragmentManager(), SHARE_POS_DIALOG_TAG);
    }

    public boolean isSharingPos() {
        return sharePosPrefs.getBoolean(SHAREPOS, false);
    }

    // An empty name is replaced by NN plus a random number from 1000 to 9998, since nextInt(8999)
    // gives 0 to 8998. Turning sharing off while bound also clears the service's shared map.
    @Override
    public void onChangeSharedName(Boolean _share, String _name) {
        if (_name.equals("")) {
            Random r = new Random();
            int nro = r.nextInt(8999) + 1000;
            _name = "NN" + Integer.toString(nro);
        }
        sharePosPrefs.putBoolean(SHAREPOS, _share);
        sharePosPrefs.putString(SHARENAME, _name);
        sharePosPrefs.save();
        if (mBound && !_share)
            this.mService.clearSharedMap();
    }

    public void requestPermissions(Activity activity) {
    }
}
