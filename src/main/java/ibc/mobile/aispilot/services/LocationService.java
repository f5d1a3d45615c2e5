/*
 * Runs as a bound Android service that takes the vessel's own position from one active source at a
 * time (the fused location provider, a Bluetooth NMEA receiver, or AIS over Bluetooth, Wi-Fi, USB
 * or a replayed file) and keeps the latest values in fields guarded by one static lock. Each
 * source callback writes those fields and then calls handleLocationUpdate, which stores track
 * points, advances route guidance, broadcasts the data and may report the position to a sharing
 * server. AIS reports fill aisMap with nearby vessels, and while routing a timer computes meeting
 * or overtaking points for starred vessels. Every start method except internal GPS stops the
 * current mode first.
 */
package ibc.mobile.aispilot.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

import de.baderjene.aistoolkit.aisparser.AISObserver;
import de.baderjene.aistoolkit.aisparser.message.Message;
import de.baderjene.aistoolkit.aisparser.message.Message01;
import de.baderjene.aistoolkit.aisparser.message.Message05;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.models.AisVesselModel;
import ibc.mobile.aispilot.models.SharedVesselModel;
import ibc.mobile.aispilot.parsers.NMEA;
import ibc.mobile.aispilot.parsers.NmeaLocationEvent;
import ibc.mobile.aispilot.parsers.NmeaLocationListener;
import ibc.mobile.aispilot.routing.DistancePoint;
import ibc.mobile.aispilot.routing.MeetingPoint;
import ibc.mobile.aispilot.routing.RoutingPoint;
import ibc.mobile.aispilot.utils.AisUtils;
import ibc.mobile.aispilot.utils.GeoUtils;
import ibc.mobile.aispilot.utils.HttpUtils;
import ibc.mobile.aispilot.utils.MapUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

/**
 * Clients bind through LocalBinder and call the public methods directly, while results also leave
 * as broadcast Intents whose actions are the constants below, so UI code can listen without
 * holding the binder. The service is its own callback for the location client and for the NMEA and
 * AIS parsers, so every position update, whatever its source, arrives on a method of this class.
 */
public class LocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, AISObserver, NmeaLocationListener{

    /**
     * Intent actions sent by this service: location_update carries the extras named by the value
     * keys below, tracking_update only latitude and longitude, goal_update the new route index,
     * and location_last and location_destroyed carry no extras.
     */
    public static final String BROADCAST_LOCATION_UPDATE = "location_update";
    public static final String BROADCAST_AIS_SIM_COUNTED = "ais_sim_counted";
    public static final String BROADCAST_TRACKING_UPDATE = "tracking_update";
    public static final String BROADCAST_LOCATION_SERVICE_DESTROYED = "location_destroyed";
    public static final String BROADCAST_GOAL_UPDATE = "goal_update";
    public static final String BROADCAST_LOCATION_LAST = "location_last";

    // Interval in ms between AIS data broadcasts
    private static final int AIS_BROADCAST_INTERVAL = 3500;

    /**
     * Preference keys for the minimum seconds and metres between stored track points;
     * handleTrackingUpdate reads both with a default of 0, and a point is stored only when both
     * minimums are reached.
     */
    private static final String TRACKING_SECONDS_PREF = "trackingSeconds";
    private static final String TRACKING_METERS_PREF = "trackingMeters";


    /**
     * Extra keys of the ais_sim_counted broadcast built in broadcastAisFileCounts.
     */
    public static final String AIS_FILE_TOTAL_COUNT = "aisFileTotalCount";
    public static final String AIS_FILE_LINE_COUNT = "aisFileLineCount";
    public static final String AIS_FILE_INITIALIZED = "aisFileInitialized";

    private static final String GPS_MODE = "gps_mode";

    // VALUES WEE MANAGE
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LATH = "lath";
    public static final String LONH = "lonh";
    public static final String BEARING = "bearing";
    public static final String ACCURACY = "accuracy";
    public static final String SPEED = "speed";
    public static final String MMSI = "mmsi";
    public static final String ROT = "rot";
    public static final String ROTP = "rotp";
    public static final String DATETIME = "datetime";
    public static final String DIMENSIONS = "dimensions";
    public static final String HEADING = "heading";
    public static final String AISMAP = "aisMap";
    public static final String ROUTEINDEX = "routeIndex";
    /**
     * Sentinels for unknown values. 91 and 181 lie outside the valid latitude and longitude ranges
     * and 511 is the AIS value for unavailable heading; every position check in this class
     * compares against these exact values.
     */
    public static final double LATITUDE_NOT_AVAILABLE = 91.0;
    public static final double LONGITUDE_NOT_AVAILABLE = 181.0;
    public static final double DISTANCE_NOT_AVAILABLE = -1;
    public static final int HEADING_NO_DISPONIBLE = 511;
    public static final int BEARING_NOT_AVAILABLE = 511;
    /**
     * Integer.MAX_VALUE is stored into the double goalXtk to mean no cross-track error.
     */
    public static final int XTK_NOT_AVAILABLE = Integer.MAX_VALUE;
    public static final String VESSELNAME_NOT_AVAILABLE = "notAvailable";
    public static final Integer MMSI_NO_DISPONIBLE = -1;
    private static final double ROT_NO_DISPONIBLE = -99999.0;

    /**
     * Fused location requests ask for a position every 2000 ms and accept them as often as every
     * 1000 ms.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Codes for the active position source held in gpsMode; stopActiveGpsMode has a stop branch
     * for 1, 2, 3, 6, 7 and 8, so GPS_NETWORK and GPS_MODE_NOGPS need no teardown.
     */
    public static final int GPS_MODE_NOGPS = 0;

    public static final int GPS_MODE_GPSINT = 1;
    public static final int GPS_MODE_BLUETOOTH = 2;
    public static final int GPS_MODE_AIS_BT = 3;
    public static final int GPS_NETWORK = 5;
    public static final int GPS_MODE_AISSIM = 6;
    public static final int GPS_MODE_AIS_WIFI = 7;
    public static final int GPS_MODE_AIS_USB = 8;

    // TOKEN TO LOCK VARIABLES DURING CONCURRENT ACCESS
    private static final Object lock = new Object();

    ///////////////////////////////////////////////////////////////////
    // GPS MODE VARIABLES (INTERNAL, BLUETOOTH, SIM, NETWORK, ETC...)
    ///////////////////////////////////////////////////////////////////
    // Bluetooth connection address
    private static String btAddress = "";

    // MMSI of own vessel
    private static Integer mmsi = LocationService.MMSI_NO_DISPONIBLE;

    // This is the object that receives interactions from clients
    private final IBinder mBinder = new LocalBinder();

    // Random number generator
    private final Random mGenerator = new Random();

    // The current operating mode
    private Integer gpsMode = GPS_MODE_NOGPS;

    // Application Preferences Facade
    private PreferencesFacade defPreferencesFacade;
    /**
     * Separate private preferences file holding the position sharing switch (sharePos) and the
     * name sent with it (shareName); defPreferencesFacade holds the tracking thresholds.
     */
    private PreferencesFacade sharePosPrefs;


    ///////////////////////////////////////////////////////////////////
    // DATA WE ARE PROVIDING TO SHOW
    ///////////////////////////////////////////////////////////////////
    private double[] dimensions = new double[0];
    /**
     * Time of the current position; tracking thresholds, the 60 second report throttle and ETA
     * calculations all measure from this value, which in simulation comes from the replayed file
     * rather than the device clock.
     */
    private Date dateTime = new Date();
    private double latitude = LATITUDE_NOT_AVAILABLE;
    private double longitude = LONGITUDE_NOT_AVAILABLE;
    private String latH = "";
    private String lonH = "";
    private float bearing = 0;
    private float accuracy = 0;
    /**
     * Speed in knots: the fused source converts from metres per second, while NMEA and AIS sources
     * store their value unchanged.
     */
    private double speed = 0;
    private double goalLatitude = LATITUDE_NOT_AVAILABLE;
    private double goalLongitude = LONGITUDE_NOT_AVAILABLE;
    /**
     * Reference course for cross-track error: captured from the first goal bearing after a route
     * starts and reset to BEARING_NOT_AVAILABLE by every start and stop, so it is taken again on
     * the next update.
     */
    private double firstBearing = BEARING_NOT_AVAILABLE;
    private double goalBearing = BEARING_NOT_AVAILABLE;
    private double goalBearingNext = BEARING_NOT_AVAILABLE;
    private double goalDistance = DISTANCE_NOT_AVAILABLE;
    private String goalWpt = "";
    private double goalXtk = LocationService.XTK_NOT_AVAILABLE;
    /**
     * ETE values are hours and ETA values absolute times; total refers to the last favourite point
     * or the route end, next to the first favourite or else the current target, fav to the
     * highlighted point.
     */
    private double totalEte = 0;
    private Date totalEta = null;
    private double nextEte = 0;
    private Date nextEta = null;
    private double favEte = 0;
    private Date favEta = null;

    private int heading = HEADING_NO_DISPONIBLE;
    private String vesselName = VESSELNAME_NOT_AVAILABLE;
    private double rot = ROT_NO_DISPONIBLE;
    private double rotp = ROT_NO_DISPONIBLE;

    // List of vessels received by AIS
    public Map<Integer, AisVesselModel> aisMap = new ConcurrentHashMap<Integer, AisVesselModel>();
    /**
     * Vessels reported by the sharing server, keyed by their token and rebuilt from each reply;
     * aisMap above holds AIS vessels by MMSI within 60 NM of own position and is replaced, not
     * cleared, by resetAisMap.
     */
    public Map<String, SharedVesselModel> sharedMap = new ConcurrentHashMap<String, SharedVesselModel>();



    ///////////////////////////////////////////////////////////////////
    // DATA FOR TABLES RECORDING
    ///////////////////////////////////////////////////////////////////
    private Integer trackingId = null;

    ///////////////////////////////////////////////////////////////////
    // DATA FOR ROUTING
    ///////////////////////////////////////////////////////////////////
    private Integer routeId = null;
    /**
     * startRouting sets routeId; startRoutingToPoint clears routeId and sets wptId; stopRouting
     * clears both.
     */
    private Integer wptId = null;
    /**
     * Points of the active route in travel order, each carrying its index in this list; built by
     * startRouting or startRoutingToPoint and null until one of them runs.
     */
    private List<RoutingPoint> routingList;
    /**
     * Index in routingList of the current target point, as chosen by handleRoutingUpdate.
     */
    private Integer currRouteIndex = 0;
    /**
     * -1 means not routing (isRouting tests this), 0 a stored route, 1 navigation to a single
     * point.
     */
    private Integer routingType = -1;
    private boolean onlyFav = false;
    /**
     * Position time of the last server report; null until the first, so the first eligible update
     * always sends.
     */
    private Date lastSend = null;

    ///////////////////////////////////////////////////////////////////
    // GOOGLE API CLIENT
    ///////////////////////////////////////////////////////////////////
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    /**
     * Latest fused location, returned by getLocation; NMEA and AIS sources do not update it.
     */
    private Location location;

    // MANAGER FOR THE DIFFERENT GPS MODES
    private AisSimulatorManager aisSimulatorManager;
    /**
     * Each manager is created anew by its start method and stopped by its stop method; only the
     * one matching gpsMode is in use.
     */
    private BluetoothLocationManager btLocationManager;
    private BluetoothAISManager btAisManager;
    private WifiAISManager wfAisManager;
    private UsbAISManager usbAisManager;

    // HANDLER FOR THE DATA BROADCAST PROCESS
    private Handler aisHandler;
    /**
     * The runnable reposts itself, so the pair stays alive until stopAisBroadcasting removes it
     * and nulls both.
     */
    private Runnable aisRunnable;

    @Override
    public void onCreate() {
        super.onCreate();


        // Default preferences hold the tracking thresholds; sharePosPrefs is a separate private
        // file for position sharing.
        defPreferencesFacade = new AndroidPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        sharePosPrefs = new AndroidPreferences(getSharedPreferences("sharePosSetting", MODE_PRIVATE));


        // Build a Google Api Client to get Location information
        buildGoogleApiClient();
        // wee initialize the GPS Mode we select
        switch (gpsMode) {
            case GPS_MODE_AISSIM:
                // Each branch resets the mode first, so the start method's own stop step finds
                // nothing to tear down and the internal GPS check does not skip the connection.
                setGpsMode(GPS_MODE_NOGPS);
                startGpsModeAisSim("", 0);
                break;

            case GPS_MODE_AIS_BT:
                setGpsMode(GPS_MODE_NOGPS);
                startGpsModeAisBt();
                break;

            case GPS_MODE_BLUETOOTH:
                setGpsMode(GPS_MODE_NOGPS);
                startGpsModeBluetooth();
                break;
            case GPS_MODE_AIS_USB:
                setGpsMode(GPS_MODE_NOGPS);
                startGpsModeAisUsb();
                break;
            // A new instance still has gpsMode set to GPS_MODE_NOGPS, so this is the branch taken
            // at creation and internal GPS starts.
            default:
                setGpsMode(GPS_MODE_NOGPS);
                startGpsModeGpsInt();
                break;
        }



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop any GPS Mode Working
        stopActiveGpsMode();

        // Disconnect only a connected client; the stop step above may already have disconnected
        // it.
        if(mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }

        // Send Broadcast that Service is being destroyed
        Intent intent = new Intent();
        // Sent after teardown so listeners know no more updates will follow.
        intent.setAction(BROADCAST_LOCATION_SERVICE_DESTROYED);
        sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////
    // Functions Necessary for GooglePlayService & Location
    ///////////////////////////////////////////////////////////
    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // The client's callbacks are this service: onConnected starts location updates and
        // onConnectionSuspended reconnects. Connecting is left to startGpsModeGpsInt and
        // startGpsModeAisUsb.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Create the LocationRequest object
        createLocationRequest();
    }
    /**
     * Sets up the location request.
     */
    protected void createLocationRequest() {
        // High accuracy priority with the 2000 ms interval and 1000 ms fastest interval defined
        // above.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same LocalBinder, which hands back this service instance.
        return mBinder;
    }

    /** method for clients */
    public int getRandomNumber() {
        // Returns a value from 0 to 99.
        return mGenerator.nextInt(100);
    }

    /** method for clients */
    public Location getLocation() {
        // Null until the first fused location arrives.
        return location;
    }

    ///////////////////////////////////////////
    // GPS MODES METHODS
    ///////////////////////////////////////////
    /**
     * Method to establish the Gps Mode we are working on
     * @param mode (0-nogps, 1-gps Internal, 2-GPSReceiver by Bluetooth, 3-AIS Receiver)
     */
    private void setGpsMode(int mode) {
        this.gpsMode = mode;
    }

    /**
     * Method to return the Gps Mode we are working on
     * @return int (0-nogps, 1-gps Internal, 2-GPSReceiver by Bluetooth, 3-AIS Receiver)
     */
    public int getGpsMode() {
        return gpsMode;
    }

    /**
     * Method to set Bluetooth Address we are willing to connect to
     * @param btAddress String String with bluetooth address
     */
    public static void setBtAddress(String btAddress) {
        // Static so it can be set before the service exists; the two Bluetooth start methods read
        // it when they connect.
        LocationService.btAddress = btAddress;
    }
    public static String getBtAddress() {
        return btAddress;
    }

    /**
     * Function for stopping the active Gps mode
     */
    private void stopActiveGpsMode() {
        // Stop the GPS Mode we are currently working
        switch (gpsMode) {
            case GPS_MODE_AIS_BT:
                stopGpsModeAisBt();
                break;
            case GPS_MODE_GPSINT:
                stopGpsModeGpsInt();
                break;
            case GPS_MODE_BLUETOOTH:
                stopGpsModeBluetooth();
                break;
            case GPS_MODE_AISSIM:
                stopGpsModeAisSim();
                break;
            case GPS_MODE_AIS_WIFI:
                stopGpsModeAisWifi();
                break;
            case GPS_MODE_AIS_USB:
                stopGpsModeAisUsb();
                break;
        }
        // Own MMSI and name are cleared on every mode change, so updateVessel stops matching the
        // previous own vessel until a new !AIVDO report sets the MMSI again.
        setMmsi(MMSI_NO_DISPONIBLE);
        setVesselName(VESSELNAME_NOT_AVAILABLE);
        // STOP TIMER FOR AIS DATA BROADCASTING
        stopAisBroadcasting();
    }

    /**
     * Function for starting Gps Phone Position Internal
     */
    public void startGpsModeGpsInt() {
        // Stop the GPS Mode we are currently working
        if(getGpsMode() != GPS_MODE_GPSINT) {
            // The stop runs only when switching from another mode; calling this while already in
            // internal GPS leaves the connection as it is and does nothing.
            stopActiveGpsMode();
            // Push Location data mechanism start
            mGoogleApiClient.connect();
            // Location updates begin later, in onConnected, once the connection succeeds.
            gpsMode = GPS_MODE_GPSINT;
        }
    }
    /**
     * Function for stoping Gps Phone Position Internal
     */
    protected void stopGpsModeGpsInt() {
        // Updates can only be removed from a connected client; one still connecting has none.
        if(mGoogleApiClient.isConnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        // Mode is set to none even when the client was still connecting.
        gpsMode = GPS_MODE_NOGPS;
    }

    /**
     * Function for starting Gps Bluetooth Mode
     */
    public void startGpsModeBluetooth() {
        // Stop the GPS Mode we are currently working
        stopActiveGpsMode();

        // This service is registered as the manager's listener before it connects to the address
        // in btAddress.
        btLocationManager = new BluetoothLocationManager();
        btLocationManager.setLocationListener(this);
        btLocationManager.connect(btAddress);
        gpsMode = GPS_MODE_BLUETOOTH;
    }
    /**
     * Function for stoping Gps Bluetooth Mode
     */
    public void stopGpsModeBluetooth() {
        // Uses the manager made by startGpsModeBluetooth; stopActiveGpsMode only calls this when
        // gpsMode says Bluetooth is active.
        btLocationManager.stop();
        btLocationManager.stopRunning();
        gpsMode = GPS_MODE_NOGPS;
    }

    /**
     * Function for starting Ais Bluetooth Mode
     */
    public void startGpsModeAisBt() {
        // Stop the GPS Mode we are currently working
        stopActiveGpsMode();
        btAisManager = new BluetoothAISManager();
        btAisManager.setLocationListener(this);
        btAisManager.connect(btAddress);
        // Bluetooth AIS also starts the periodic data signal, which plain Bluetooth GPS does not.
        gpsMode = GPS_MODE_AIS_BT;
        // START TIMER FOR AIS DATA BROADCASTING
        startAisBroadcasting();
    }
    /**
     * Function for stopping Ais Bluetooth Mode
     */
    public void stopGpsModeAisBt() {
        btAisManager.stop();
        btAisManager.stopRunning();
        gpsMode = GPS_MODE_NOGPS;
        // resetAisMap drops all vessels of the ended session and tells listeners to redraw.
        resetAisMap();

    }

    /**
     * Function for starting Ais Wifi Mode
     */
    public void startGpsModeAisWifi(String ip, String port) {
        // Stop the GPS Mode we are currently working
        stopActiveGpsMode();
        wfAisManager = new WifiAISManager();
        wfAisManager.setLocationListener(this);
        // port must be a decimal number; Integer.parseInt throws NumberFormatException otherwise,
        // after the previous mode has already been stopped.
        wfAisManager.connect(ip, Integer.parseInt(port));
        gpsMode = GPS_MODE_AIS_WIFI;
        startAisBroadcasting();
    }
    /**
     * Function for stopping Ais Wifi Mode
     */
    public void stopGpsModeAisWifi() {
        wfAisManager.stop();
        wfAisManager.stopRunning();
        gpsMode = GPS_MODE_NOGPS;
        resetAisMap();

    }

    /**
     * Function for starting Ais Usb Mode
     */
    public void startGpsModeAisUsb() {
        // Stop the GPS Mode we are currently working
        stopActiveGpsMode();
        usbAisManager = new UsbAISManager();
        usbAisManager.setLocationListener(this);
        usbAisManager.connect();
        // Push Location data mechanism start
        mGoogleApiClient.connect();
        // USB mode also connects the fused location client, so own position can arrive both from
        // the phone's GPS and from AIS !AIVDO reports.
        gpsMode = GPS_MODE_AIS_USB;
        // START TIMER FOR AIS DATA BROADCASTING
        startAisBroadcasting();
    }
    /**
     * Function for stopping Ais Usb Mode
     */
    public void stopGpsModeAisUsb() {
        // Stops the USB manager, then removes fused updates in the same way as internal GPS mode.
        usbAisManager.stop();
        // Updates can only be removed from a connected client; one still connecting has none.
        if(mGoogleApiClient.isConnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        gpsMode = GPS_MODE_NOGPS;
        resetAisMap();

    }

    /**
     * Function for starting Ais File Reader Mode (Regular)
     */
    public void startGpsModeAisSim(String filename, int offset) {
        // Stop the GPS Mode we are currently working
        stopActiveGpsMode();
        // The simulator is given this service and the file name; the start offset is passed to run
        // below.
        aisSimulatorManager = new AisSimulatorManager(this, filename);
        // Set before run() starts the replay thread, whose first own position reads the mode to
        // take its time from the .tim file.
        gpsMode = GPS_MODE_AISSIM;
        aisSimulatorManager.run(offset);
        // START TIMER FOR AIS DATA BROADCASTING
        startAisBroadcasting();
    }
    /**
     * Function for stopping Ais File Reader Mode (Regular)
     */
    public void stopGpsModeAisSim() {
        // The stopped manager stays referenced after this, so the pause and resume methods below
        // still reach it.
        aisSimulatorManager.stopRunning();
        aisSimulatorManager.stop();
        gpsMode = GPS_MODE_NOGPS;
        resetAisMap();
    }
    public void pauseGpsModeAisSim() {
        // Pause and resume do nothing before any simulator has been created.
        if (aisSimulatorManager != null) {
            aisSimulatorManager.pause();
        }
    }
    public void resumeGpsModeAisSim() {
        if (aisSimulatorManager != null) {
            aisSimulatorManager.resume();
        }
    }
    public boolean isAisSimulatorPaused() {
        // Reports not paused when no simulator exists.
        return (aisSimulatorManager != null) ? aisSimulatorManager.isPaused() : false;
    }

    private void startAisBroadcasting() {
        // TIMER FOR AIS DATA BROADCASTING
        aisHandler = new Handler();
        aisRunnable = new Runnable(){
            @Override
            public void run() {
                Intent intent = new Intent();
                // AIS messages themselves send no broadcast; listeners learn of aisMap changes
                // only from this signal every 3500 ms and from resetAisMap. While routing, each
                // tick also starts a background meeting point calculation.
                intent.setAction("dataChangeSignal");
                sendBroadcast(intent);

                // Calc a new Meeting Point every CPA signal broadcasted
                if (isRouting()) new CalcMeetingOvertakeTask().execute();
                // Reposting from inside run keeps the timer going until stopAisBroadcasting
                // removes the pending callback.
                aisHandler.postDelayed(aisRunnable, AIS_BROADCAST_INTERVAL);
            }
        };
        // The first signal comes one interval after start, not immediately.
        aisHandler.postDelayed(aisRunnable, AIS_BROADCAST_INTERVAL);
    }
    private void stopAisBroadcasting() {
        // The null checks let this run when no timer exists, as happens when stopActiveGpsMode
        // runs on every mode change.
        if (aisHandler != null && aisRunnable != null) {
            aisHandler.removeCallbacks(aisRunnable);
        }
        aisHandler = null;
        aisRunnable = null;
    }


    /**
     * Packs the three values into one ais_sim_counted broadcast for listeners showing replay
     * progress.
     */
    public void broadcastAisFileCounts(int totalCount, int lineCount, boolean isInitialized) {
        // Send the AIS Counting data
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AIS_SIM_COUNTED);
        intent.putExtra(AIS_FILE_TOTAL_COUNT, totalCount);
        intent.putExtra(AIS_FILE_LINE_COUNT, lineCount);
        intent.putExtra(AIS_FILE_INITIALIZED, isInitialized);
        sendBroadcast(intent);
    }

    /**
     * Clears the AIS vessel data
     */
    public void resetAisMap() {
        synchronized (aisMap) {
            // A new map replaces the old one, so a reader that kept the old reference from
            // getAisMap still sees the old vessels.
            aisMap = new ConcurrentHashMap<Integer, AisVesselModel>();
            Intent intent = new Intent();
            intent.setAction("dataChangeSignal");
            sendBroadcast(intent);
        }
    }

    ///////////////////////////////////////////////////////////
    // AIS PROCESSING METHODS TO UPDATE POSITION & VESSEL DATA
    ///////////////////////////////////////////////////////////
    /**
     * Broadcasts Location Data to UI
     */
    private void handleLocationUpdate() {

        // Record into DB if Recording is on
        handleTrackingUpdate();

        // Mark it if we are processing Routing
        handleRoutingUpdate();

        // Broadcast our new data
        broadCastData();

        // Report Shared Data if neccessary
        if (sharePosPrefs.getBoolean("sharePos",false) && 
            (getApplicationContext().getResources().getString(R.string.app_name_key).equals("aispilot") || getApplicationContext().getResources().getString(R.string.app_name_key).equals("funade"))) {
            // Called after the track point, route goal and location broadcast have been handled,
            // so the report uses the same values the UI received. Sharing happens only when the
            // sharePos preference is on and the app key resource names one of two builds;
            // handleReportToServer then limits sends to one per 60 seconds of position time.
            handleReportToServer();
        }

    }
    private void broadCastData() {
        // location_update carries the current own-vessel fields; DIMENSIONS is a double array that
        // stays empty unless an AIS type 5 report for own MMSI set it after the last fused or NMEA
        // update.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOCATION_UPDATE);
        intent.putExtra(LATITUDE, getLatitude());
        intent.putExtra(LATH, getLatH());
        intent.putExtra(LONGITUDE, getLongitude());
        intent.putExtra(LONH, getLonH());
        intent.putExtra(BEARING, getBearing());
        intent.putExtra(HEADING, getHeading());
        intent.putExtra(ACCURACY, getAccuracy());
        intent.putExtra(SPEED, getSpeed());
        intent.putExtra(ROT, getRot());
        intent.putExtra(MMSI, getMmsi());
        intent.putExtra(DATETIME, getDateTime());
        intent.putExtra(DIMENSIONS, getDimensions());
        sendBroadcast(intent);        
    }    

    public void startTracking(){
        // Creates a track row named from a string resource and stamped with the current position
        // time; the new row id is taken from the returned Uri's last path segment, and from then
        // on handleTrackingUpdate appends points to it.
        ContentValues values = new ContentValues();
        values.put("name", getResources().getString(R.string.label_recording));
        values.put("stamp_ini", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDateTime()));
        values.put("showing", 0);

        // new track
        Uri uri = getContentResolver().insert(IbcProvider.TRACK_URI, values);

        // get ID for current track
        trackingId = Integer.parseInt(uri.getLastPathSegment());
    }

    public void stopTracking(){
        // Ends recording by forgetting the id; the stored track and its points remain in the
        // provider.
        trackingId = null;
    }

    public boolean isTracking() {
        return (trackingId != null);
    }

    public Integer getTrackId() {
        synchronized (lock) {
            return trackingId;
        }
    }
    private void handleReportToServer(){
        try{
            // Check if enought time has passed from last send
            boolean doSend = false;
            if (lastSend != null) {
                // Example: with a last send at position time 0 s, an update at 59 s is skipped and
                // one at 60 s sends.
                long diffInMillies = getDateTime().getTime() - lastSend.getTime();
                if ((int) TimeUnit.MILLISECONDS.toSeconds(diffInMillies) < 60) {
                    doSend = false;
                } else {
                    doSend = true;
                }
            } else {
                doSend = true;
            }

            if (doSend) {
                // lastSend is updated before the background task runs, so a failed request still
                // waits a full minute before the next try.
                lastSend = getDateTime();
                // The messaging instance token identifies this device to the server, and shared
                // vessels come back keyed by their token.
                String token = FirebaseInstanceId.getInstance().getToken();
                // The network request runs on an AsyncTask background thread, not on the thread
                // delivering positions.
                new ReportToServerTask().execute(token);    
            }
                   
        } catch (Exception e) {
            e.printStackTrace();        
        }
    }    


    private class ReportToServerTask extends AsyncTask<String,Void,Boolean> {


        @Override
        protected Boolean doInBackground(String... tokens) {
            // Always returns true; failures are printed inside sendReportToServer and never reach
            // the result.
            sendReportToServer(tokens[0]);
            return true;
        }

    }


    private void sendReportToServer(String token) {
        // Posts the current position as form fields chosen by the app key resource; two of the
        // three branches also read back a JSON array of shared vessels, rebuild sharedMap from it
        // and send sharedDataChangeSignal. Any exception is printed and the map keeps whatever
        // state it had reached.
        try{

            if (getApplicationContext().getResources().getString(R.string.app_name_key).equals("itrip")) {
                
                URL url = new URL("https://tracking-a.example/usuarios/report");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                // Keys use bracketed form-field names; HttpUtils.getPostDataString turns the
                // object into the request body written below.
                JSONObject params = new JSONObject();

                params.put("Usuarios[token]", token);
                params.put("Usuarios[latitude]", getLatitude());
                params.put("Usuarios[longitude]", getLongitude());
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(HttpUtils.getPostDataString(params));

                writer.flush();
                writer.close();
                os.close();

                InputStream in = new BufferedInputStream(conn.getInputStream());
                String result = IOUtils.toString(in, "UTF-8");
                in.close();
                conn.disconnect();

                // The response of this branch is only printed; sharedMap is left untouched.
                System.out.println("RESPONSE: " + result);


            } else if (getApplicationContext().getResources().getString(R.string.app_name_key).equals("funade")) {
                
                URL url = new URL("https://sharing-b.example/index.php/locations/tokenize");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                JSONObject params = new JSONObject();

                // This branch also sends course, speed and the share name.
                params.put("Locations[appkey]", getApplicationContext().getResources().getString(R.string.app_name_key));
                params.put("Locations[token]", token);
                params.put("Locations[latitude]", getLatitude());
                params.put("Locations[longitude]", getLongitude());
                params.put("Locations[cog]", getBearing());
                params.put("Locations[speed]", getSpeed());

                // shareName falls back to NoName when unset.
                params.put("Locations[name]", sharePosPrefs.getString("shareName","NoName"));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(HttpUtils.getPostDataString(params));

                writer.flush();
                writer.close();
                os.close();

                InputStream in = new BufferedInputStream(conn.getInputStream());
                String result = IOUtils.toString(in, "UTF-8");
                in.close();
                conn.disconnect();
                // The reply must parse as a JSON array; anything else throws before sharedMap is
                // cleared, so the previous shared vessels stay.
                JSONArray json = new JSONArray(result);

                // Delete vesselShare in sharedMap
                sharedMap.clear();

                // Each element needs token, stamp, name, latitude, longitude, speed and cog; a
                // missing key or bad stamp throws mid-loop, leaving the entries added so far and
                // sending no broadcast.
                for (int i = 0;i < json.length();i++) {
                    JSONObject vesselJson = (JSONObject) json.get(i);
                    // Server stamps are parsed as UTC, unlike the local-time stamps used for track
                    // points.
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(tz);  

                    sharedMap.put(vesselJson.getString("token"), new SharedVesselModel(sdf.parse(vesselJson.getString("stamp")), vesselJson.getString("name") , vesselJson.getDouble("latitude"), vesselJson.getDouble("longitude"), vesselJson.getDouble("speed"), vesselJson.getDouble("cog")));

                }
                // Listeners reread sharedMap on this signal.
                Intent intent = new Intent();
                intent.setAction("sharedDataChangeSignal");
                sendBroadcast(intent);



            } else if (getApplicationContext().getResources().getString(R.string.app_name_key).equals("aispilot")) {

                // Same request and reply handling as the branch above, with another endpoint.
                URL url = new URL("https://sharing-c.example/locations/tokenize");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                JSONObject params = new JSONObject();

                params.put("Locations[appkey]", getApplicationContext().getResources().getString(R.string.app_name_key));
                params.put("Locations[token]", token);
                params.put("Locations[latitude]", getLatitude());
                params.put("Locations[longitude]", getLongitude());
                params.put("Locations[cog]", getBearing());
                params.put("Locations[speed]", getSpeed());
                params.put("Locations[name]", sharePosPrefs.getString("shareName","NoName"));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(HttpUtils.getPostDataString(params));

                writer.flush();
                writer.close();
                os.close();

                InputStream in = new BufferedInputStream(conn.getInputStream());
                String result = IOUtils.toString(in, "UTF-8");
                in.close();
                conn.disconnect();
                JSONArray json = new JSONArray(result);

                // Delete vesselShare in sharedMap
                sharedMap.clear();

                for (int i = 0;i < json.length();i++) {
                    JSONObject vesselJson = (JSONObject) json.get(i);
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(tz);  

                    sharedMap.put(vesselJson.getString("token"), new SharedVesselModel(sdf.parse(vesselJson.getString("stamp")), vesselJson.getString("name"), vesselJson.getDouble("latitude"), vesselJson.getDouble("longitude"), vesselJson.getDouble("speed"), vesselJson.getDouble("cog")));

                }
                Intent intent = new Intent();
                intent.setAction("sharedDataChangeSignal");
                sendBroadcast(intent);

            }    
                   
        } catch (Exception e) {
            e.printStackTrace();        
        }
    }

    private void handleTrackingUpdate() {
        if (isTracking()) {
            // Starts true so that a point is stored when no earlier point can be read.
            boolean doInsert = true;
            double spanLength = 0;
            ContentResolver contentResolver = getContentResolver();
            String[] projection = new String[]{
                    "_id",
                    "stamp",
                    "latitude",
                    "longitude"
            };
            // Only the newest point of this track is needed, so LIMIT 1 is appended to the
            // descending _id sort clause.
            String where = "track_id = ?";
            String[] whereArgs = new String[]{getTrackId().toString()};
            String orderby = "_id DESC LIMIT 1";

            Cursor cursor = contentResolver.query(IbcProvider.TRACKPOINT_URI, projection, where, whereArgs, orderby);
            if (cursor != null){
                try {
                    // With no earlier point the cursor is empty, getString throws, the exception
                    // is printed and doInsert stays true with spanLength 0, so the first point of
                    // a track is always stored.
                    cursor.moveToFirst();

                    // get Timedifference from last trackpoint
                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The stamp is read back with the same local-time pattern used when writing,
                    // so the two match.
                    Date stamp = format1.parse(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));
                    long diffInMillies = getDateTime().getTime() - stamp.getTime();
                    int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(diffInMillies);
                    // Example: with trackingSeconds 10, an update 7 seconds after the last point
                    // is not stored, whatever the distance.
                    if (seconds < defPreferencesFacade.getInt(TRACKING_SECONDS_PREF, 0)) doInsert = false;
                    // get Spatial difference from last trackpoint
                    spanLength = MapUtils.distanceBetween(
                            cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                            getLatitude(),
                            getLongitude()
                    );
                    // Distance is truncated to whole metres before the comparison; with
                    // trackingMeters 25, a span of 24.9 m counts as 24 and blocks the insert.
                    if ((int)spanLength < defPreferencesFacade.getInt(TRACKING_METERS_PREF, 0)) doInsert = false;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }

            if (doInsert) {
                ContentValues values = new ContentValues();
                values.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDateTime()));
                values.put("latitude", getLatitude());
                values.put("longitude", getLongitude());
                values.put("speed", getSpeed());
                // span_length stores the distance from the previous point, or 0 for the first, so
                // the track's length is the sum of this column.
                values.put("span_length", spanLength);
                values.put("track_id", getTrackId());
                getContentResolver().insert(IbcProvider.TRACKPOINT_URI, values);

                // Send Broadcast to update UI
                Intent intent = new Intent();
                // Sent only when a point was actually stored.
                intent.setAction(BROADCAST_TRACKING_UPDATE);
                intent.putExtra(LATITUDE, getLatitude());
                intent.putExtra(LONGITUDE, getLongitude());
                sendBroadcast(intent);
            }
        }
    }
    /**
     * Method for managing the location update from Google GPS Data
     */
    @Override
    public void onLocationChanged(Location location) {
        // Fused locations carry no heading or rate of turn, so these are reset to unavailable on
        // each update.
        this.location = location;
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
        setBearing(location.getBearing());
        setAccuracy(location.getAccuracy());
        // Metres per second to knots: times 3600 seconds, divided by 1852 metres per nautical
        // mile. Example: 5 m/s gives 18000 / 1852, about 9.72 knots. Going through Float.toString
        // gives the double the float's short decimal form instead of its widened binary value.
        setSpeed(Double.parseDouble(Float.toString(location.getSpeed() * 3600f / 1852f)));
        // The position time is the device clock, not the time stored in the Location.
        setDateTime(new Date());
        setHeading(HEADING_NO_DISPONIBLE);
        setRot(ROT_NO_DISPONIBLE);
        setRotP(ROT_NO_DISPONIBLE);
        // The sentinel check leaves the hemisphere empty when unknown; latitude 0 counts as NORTH
        // and longitude 0 as EAST.
        if (getLatitude() != LATITUDE_NOT_AVAILABLE) {
            setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
        } else {
            setLatH("");
        }
        if (getLongitude() != LONGITUDE_NOT_AVAILABLE) {
            setLonH(getLongitude() < 0 ? "WEST" : "EAST");
        } else {
            setLonH("");
        }
        // Own dimensions come only from AIS type 5 reports, so a fused update clears them.
        setDimensions(new double[0]);
        handleLocationUpdate();

    }
    /**
     * Method for managing the location update from NMEA GPS Data
     */
    @Override
    public void onNmeaLocationChange(NmeaLocationEvent event) {

        NMEA.GPSPosition gps = (NMEA.GPSPosition)event.getSource();
        try
        {
            // A reading with latitude, longitude and speed all zero counts as no position: the
            // thrown exception is caught below and nothing is updated or broadcast.
            if (gps.lat == 0 && gps.lon == 0 && gps.velocity == 0) throw new Exception("Invalid Position");
            // The same Float.toString step as in onLocationChanged turns the float fields into
            // doubles.
            setLatitude(Double.parseDouble(Float.toString(gps.lat)));
            setLongitude(Double.parseDouble(Float.toString(gps.lon)));
            setBearing(gps.dir);
            // No accuracy is stored for NMEA positions; 0 is used.
            setAccuracy(0);
            setSpeed(Double.parseDouble(Float.toString(gps.velocity)));
            setHeading(HEADING_NO_DISPONIBLE);
            // Only rotp is set from NMEA; rot keeps whatever value it last had.
            setRotP(gps.rot);

            // Parse Geo Date and Time
            String newTime = String.format("%06d",Integer.parseInt( Float.toString(gps.time).substring(0, Float.toString(gps.time).indexOf('.')) ));

            // The float clock above is cut at the decimal point and zero padded to six digits.
            // Example: 93015.0 becomes "93015" and then "093015", read below as 09:30:15.
            Date currDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HHmmss");
            // The date part comes from the device's current local date; only the clock time comes
            // from the NMEA data.
            String strDate = (new SimpleDateFormat("dd/MM/yyyy")).format(currDate) + " " + newTime;
            Date date = sdf.parse(strDate);
            Calendar cal = Calendar.getInstance();
            // The parsed fields are copied into a Calendar whose zone is switched to UTC before
            // getTime computes the instant, so the clock reading is taken as UTC.
            cal.set(date.getYear() + 1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            setDateTime(cal.getTime());

            if (getLatitude() != LATITUDE_NOT_AVAILABLE) {
                setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
            } else {
                setLatH("");
            }
            if (getLongitude() != LONGITUDE_NOT_AVAILABLE) {
                setLonH(getLongitude() < 0 ? "WEST" : "EAST");
            } else {
                setLonH("");
            }
            setDimensions(new double[0]);
            handleLocationUpdate();

        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Get last known recent location.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // Note that this can be NULL if last location isn't already known.
        if (mLastLocation != null) {
            // Print current location if not null
            location = mLastLocation;
            // The last known location goes through onLocationChanged at once, so listeners get a
            // position before the first requested update arrives.
            this.onLocationChanged(location);
            // Send Broadcast to get last parameters into UI
            Intent intent = new Intent();
            // location_last follows that first location broadcast.
            intent.setAction(BROADCAST_LOCATION_LAST);
            sendBroadcast(intent);
        }
        // Updates are requested on every connection, including reconnections after
        // onConnectionSuspended.
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);

    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Try to reconnect on connection lost.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the reference doc for ConnectionResult to see what error codes might
        // be returned in onConnectionFailed.
    }
    /**
     * Called when a Message was received.
     *
     * @param message Message
     */
    @Override
    public void update(Message message) {
        // AIS message types 1, 2 and 3 are position reports and 5 is static and voyage data; other
        // types are ignored.
        if ( message.getType() == 1 || message.getType() == 2 || message.getType() == 3 ) {
            updatePosition((Message01)message);
        } else if ( message.getType() == 5 ){
            updateVessel ( (Message05) message );
        }
    }


    /**
     * Method for handling the reception of a new Position Message
     *
     * @param message Message01 with Position update data
     */
    public void updatePosition(Message01 message) {

        // ONLY PROCESS AIVDO/AIVDM POSITION MESSAGES WITH AVAILABLE POSITIONS
        if ((message.getMessageType().equals("!AIVDO") || message.getMessageType().equals("!AIVDM")) && message.getLatitude() != LATITUDE_NOT_AVAILABLE && message.getLongitude() != LONGITUDE_NOT_AVAILABLE) {

            try {
                // Distance and bearing to this vessel stay -1 while own position is unknown.
                double distanceToMe = DISTANCE_NOT_AVAILABLE;
                float bearingToMe = -1;

                if ( getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE && getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE ) {
                    distanceToMe = MapUtils.distanceBetween(getLatitude(), getLongitude(), message.getLatitude(), message.getLongitude());
                    bearingToMe = MapUtils.bearingBetween(getLatitude(), getLongitude(), message.getLatitude(), message.getLongitude());
                }

                synchronized (aisMap) {
                    double distanceNms = distanceToMe / 1852;
                    // Vessels within 60 nautical miles are kept. Example: 100000 m / 1852 is about
                    // 54 NM and is kept; 120000 m is about 64.8 NM and the entry is removed. With
                    // own position unknown the distance is -1, below the limit, so every vessel is
                    // kept.
                    if (distanceNms <= 60) {
                        // A vessel first seen here gets an empty model, which setPositionData
                        // fills; type 5 data for the same MMSI lands in the same model.
                        if ( aisMap.get(message.getSourceMmsi()) == null ) {
                            aisMap.put(message.getSourceMmsi(), new AisVesselModel());
                        }
                        // Own speed and course are passed along with the vessel's data and its
                        // distance and bearing from own position.
                        aisMap.get(message.getSourceMmsi()).setPositionData(message.getSourceMmsi(), message.getMessageType(), message.getNavigationStatus(), message.getRateOfTurn(), message.getSpeedOverGround(), 0, message.getLatitude(), message.getLongitude(), message.getCourseOverGround(), message.getTrueHeading(), message.getTimestamp(), message.getManeuverIndicator(), "", 0, message.getRadioStatus(), distanceToMe, bearingToMe, getSpeed(),getBearing());
                    } else {
                        // Check if aismap has the element, if it does remove it
                        if ( aisMap.get(message.getSourceMmsi()) != null ) {
                            aisMap.remove(message.getSourceMmsi());
                        }
                    }
                } // End Synchronized ( AisMap )
            } catch ( Exception e) {
                e.printStackTrace();        
            }


            // PROCESS MESSAGES FROM OWN VESSEL
            if (message.getMessageType().equals("!AIVDO") ) {
                // !AIVDO reports describe own vessel, which has also been stored in aisMap under
                // its MMSI above.
                setLatitude(message.getLatitude());
                setLongitude(message.getLongitude());
                setBearing((float)message.getCourseOverGround());
                setHeading(message.getTrueHeading());
                setAccuracy(0);
                setSpeed(message.getSpeedOverGround());
                // A raw rate of turn of 128 is stored as unavailable; any other raw value is
                // decoded by AisUtils.getDecodedRot.
                if (!Double.valueOf(message.getRateOfTurn()).equals(128d)) {
                    setRot(AisUtils.getDecodedRot(message.getRateOfTurn()));
                } else {
                    setRot(ROT_NO_DISPONIBLE);
                }

                // Recording the MMSI here lets updateVessel recognise type 5 reports for own
                // vessel.
                setMmsi(message.getSourceMmsi());
                // In simulation the position time comes from the replayed file, so tracking and
                // ETA follow replay time.
                if (getGpsMode() == GPS_MODE_AISSIM) {
                    setDateTime(aisSimulatorManager.getTimeDate());
                } else {
                    setDateTime(new Date());
                }

                // latH and lonH follow the same rule as in the other sources: empty when unknown,
                // 0 counting as NORTH or EAST.
                if (getLatitude() != LATITUDE_NOT_AVAILABLE) {
                    setLatH(message.getLatitude() < 0 ? "SOUTH" : "NORTH");
                } else {
                    setLatH("");
                }
                if (getLongitude() != LONGITUDE_NOT_AVAILABLE) {
                    setLonH(message.getLongitude() < 0 ? "WEST" : "EAST");
                } else {
                    setLonH("");
                }

                handleLocationUpdate();
            }

        }
    }


    /**
     * Method for handling the reception of a new Vessel Message
     *
     * @param message Message05 with Vessel update data
     */
    public void updateVessel(Message05 message) {

        try {
            synchronized (aisMap) {

                if ( aisMap.get(message.getSourceMmsi()) == null ) {
                    aisMap.put(message.getSourceMmsi(), new AisVesselModel());
                }
                // Terminal readiness is stored as 1 or 0.
                aisMap.get(message.getSourceMmsi()).setVesselData(message.getSourceMmsi(), message.getAisVersion(), message.getImoNumber(), message.getCallSign(), message.getVesselName(), message.getShipType(), message.getDimensionToBow(), message.getDimensionToPort(), message.getDimensionToStarboard(), message.getDimensionToStern(), message.getPositionFixType(), message.getEtaMonth(), message.getEtaDay(), message.getEtaHour(), message.getEtaMinute(), message.getDraught(), message.getDestination(), (message.isTerminalReady()) ? 1 : 0);
            }
            // mmsi is the own MMSI from the last !AIVDO report; until one arrives it is -1 and no
            // report matches.
            if (mmsi.equals(message.getSourceMmsi())) {
                setVesselName(message.getVesselName());
                // Dimensions are stored in the order bow, port, starboard, stern.
                setDimensions(new double[]{message.getDimensionToBow(), message.getDimensionToPort(), message.getDimensionToStarboard(), message.getDimensionToStern()});
            }

        } catch (Exception e) {
            e.printStackTrace();        
        }        
    }

    ///////////////////////////////////////////
    // GETTERS AND SETTERS
    ///////////////////////////////////////////
    public void setLatitude(double latitude) {
        // Every accessor below synchronizes on the one static lock, so each value is read or
        // written whole, but consecutive calls such as getLatitude then getLongitude can see
        // values from two different updates.
        synchronized (lock) {
            this.latitude = latitude;
        }
    }
    public double getLatitude() {
        synchronized (lock) {
            return latitude;
        }
    }
    public void setLongitude(double longitude) {
        synchronized (lock) {
            this.longitude = longitude;
        }
    }
    public double getLongitude() {
        synchronized (lock) {
            return longitude;
        }
    }
    public void setBearing(float bearing) {
        synchronized (lock) {
            this.bearing = bearing;
        }
    }
    public float getBearing() {
        synchronized (lock) {
            return bearing;
        }
    }
    public void setHeading(int heading) {
        synchronized (lock) {
            this.heading = heading;
        }
    }
    public int getHeading() {
        synchronized (lock) {
            return heading;
        }
    }
    public void setAccuracy(float accuracy) {
        synchronized (lock) {
            this.accuracy = accuracy;
        }
    }
    public float getAccuracy() {
        synchronized (lock) {
            return accuracy;
        }
    }
    public void setSpeed(double speed) {
        synchronized (lock) {
            this.speed = speed;
        }
    }
    public double getSpeed() {
        synchronized (lock) {
            return speed;
        }
    }
    /**
     * MMSI is static, shared by all instances and readable without a service reference.
     */
    public static void setMmsi(int mmsi) {
        synchronized (lock) {
            LocationService.mmsi = mmsi;
        }
    }
    public static int getMmsi() {
        synchronized (lock) {
            return LocationService.mmsi;
        }
    }
    public void setVesselName(String vesselName) {
        synchronized (lock) {
            this.vesselName = vesselName;
        }
    }
    public String getVesselName() {
        synchronized (lock) {
            return vesselName;
        }
    }
    public void setRot(double rot) {
        synchronized (lock) {
            this.rot = rot;
        }
    }
    public double getRot() {
        synchronized (lock) {
            return rot;
        }
    }
    public void setRotP(double rotp) {
        synchronized (lock) {
            this.rotp = rotp;
        }
    }
    public double getRotP() {
        synchronized (lock) {
            return rotp;
        }
    }
    public void setDateTime(Date dateTime) {
        synchronized (lock) {
            this.dateTime = dateTime;
        }
    }
    public Date getDateTime() {
        synchronized (lock) {
            return dateTime;
        }
    }
    public void setLatH(String latH) {
        synchronized (lock) {
            this.latH = latH;
        }
    }
    public String getLatH() {
        synchronized (lock) {
            return latH;
        }
    }
    public void setLonH(String lonH) {
        synchronized (lock) {
            this.lonH = lonH;
        }
    }
    public String getLonH() {
        synchronized (lock) {
            return lonH;
        }
    }
    public void setDimensions(double[] dimensions) {
        synchronized (lock) {
            this.dimensions = dimensions;
        }
    }
    public double[] getDimensions() {
        synchronized (lock) {
            // Returns the stored array itself.
            return dimensions;
        }
    }
    public Map<Integer, AisVesselModel> getAisMap() {
        // Returns the current map reference; a kept reference stops following updates after
        // resetAisMap swaps in a new map.
        return this.aisMap;
    }

    public Map<String, SharedVesselModel> getSharedMap() {
        return this.sharedMap;
    }

    ///////////////////////////////////////////////////////////
    // METHODS TO HANDLE ROUTING
    ///////////////////////////////////////////////////////////
    public double calcRouteSegmentDistance(Integer id, Integer routePointIni, Integer routePointEnd) {
        // Sums leg lengths between the two given point ids. Trace with points A(1), B(2), C(3),
        // D(4), ini 2 and end 4: at B inside turns on, C adds B to C, D adds C to D and turns
        // inside off, so the result is B-C plus C-D. Ids not found give 0; equal ini and end
        // toggle once and sum to the last point.
        double distance = 0;
        boolean inside = false;
        LatLong currPoint = null;
        LatLong nextPoint = null;
        ContentResolver contentResolver = getContentResolver();
        String[] projection = new String[]{
            "_id",
            "name",
            "latitude",
            "longitude",
            "route_id"
        };
        String where = "route_id = ?";
        String[] whereArgs = new String[]{id.toString()};
        // No sort order is given, so points come in the provider's default order.
        Cursor cursor = contentResolver.query(IbcProvider.ROUTEPOINT_URI, projection, where, whereArgs, null);
        if (cursor != null){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Integer currentPointId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));

                // A leg is added only while inside, using the previous point as its start.
                if (currPoint != null && inside) {
                    nextPoint = new LatLong(lat, lon);
                    distance += MapUtils.distanceBetween(currPoint.latitude, currPoint.longitude, nextPoint.latitude, nextPoint.longitude);
                }
                currPoint = new LatLong(lat, lon);

                // The toggle comes after the leg is added, so the leg ending at the start point is
                // not counted and the leg ending at the end point is.
                if (currentPointId.equals(routePointIni) || currentPointId.equals(routePointEnd))
                    inside = !inside;

                cursor.moveToNext();

            }
            cursor.close();
        }
        return distance;
    }


    public void startRouting(Integer id, int type, int direction){
        // Only type 0 builds a list; other types just reset the index.
        setRouteIndex(0);
        // TYPE = 0 -> Normal
        // TYPE = 1 -> NavToPoint - Not in use
        if (type == 0) {
            // NORMAL ROUTING
            Iterator<Map.Entry<Integer, AisVesselModel>> it = aisMap.entrySet().iterator();
            // Meeting points from an earlier route are cleared on every vessel before the new list
            // is built.
            while (it.hasNext()) {
                it.next().getValue().meetingPoint = null;
            }
            // The type is set before the list exists, so isRouting reports true from here on.
            setRoutingType(0);
            Cursor cursor = null;
            // Direction 0 reads points by ascending _id and 1 by descending _id; no other value
            // builds a list.
            if (direction == 0) {
                // FORWARD
                cursor = getContentResolver().query(
                    IbcProvider.ROUTEPOINT_URI,
                    new String[]{
                            "_id",
                            "name",
                            "latitude",
                            "longitude",
                            "bearing_next",
                            "bearing_prev",
                            "distance_next",
                            "span_length",
                            "favourite",
                            "highlighted"
                    },
                    "route_id = ?",
                    new String[]{id.toString()},
                    "_id"
                );
            } else if (direction == 1) {
                // BACKWARD
                cursor = getContentResolver().query(
                    IbcProvider.ROUTEPOINT_URI,
                    new String[]{
                            "_id",
                            "name",
                            "latitude",
                            "longitude",
                            "bearing_next",
                            "bearing_prev",
                            "distance_next",
                            "span_length",
                            "favourite",
                            "highlighted"
                    },
                    "route_id = ?",
                    new String[]{id.toString()},
                    "_id DESC"
                );
            }
            if (cursor != null) {
                // counter becomes each point's index in routingList, in travel order.
                routingList = new ArrayList<RoutingPoint>();
                int counter = 0;
                LatLong prevPoint = null;
                cursor.moveToFirst();
                double distNext = -1;
                while (!cursor.isAfterLast()) {
                    if (direction == 0) {
                        // In forward order the stored bearings and distance are used as saved.
                        routingList.add(new RoutingPoint(
                                counter,
                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                new LatLong(
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))
                                ), 
                                cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_next")), 
                                cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_prev")), 
                                cursor.getDouble(cursor.getColumnIndexOrThrow("distance_next")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("favourite")) == 1,
                                cursor.getInt(cursor.getColumnIndexOrThrow("highlighted")) == 1,
                                cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                        ));
                    } else {
                        double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                        double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                        if (prevPoint != null) {
                            // In reverse order a point's distance to the next is only known when
                            // the following row is read, so it is written back into the previously
                            // added point.
                            distNext = MapUtils.distanceBetween(prevPoint.latitude, prevPoint.longitude, lat, lon);
                            routingList.get(routingList.size() - 1).distanceNext = distNext; 

                        }
                        // The current row becomes the start of the leg measured on the next row.
                        prevPoint = new LatLong( lat, lon );
                        double course_prev = cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_prev"));
                        double course_next = cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_next"));

                        // Reverse direction: invert the available courses
                        course_next = (course_next != -1) ? MapUtils.invertCourse(course_next) : course_next;
                        // -1 marks a missing course and is kept as -1; other courses are turned
                        // around by MapUtils.invertCourse.
                        course_prev = (course_prev != -1) ? MapUtils.invertCourse(course_prev) : course_prev;

                        
                        // The inverted stored previous course is passed where forward order passes
                        // bearing_next, and the inverted next course where it passes bearing_prev,
                        // since walking backwards each leg runs opposite to its stored neighbour.
                        routingList.add(new RoutingPoint(
                                counter,
                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                new LatLong(
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))
                                ),
                                course_prev,
                                course_next,
                                distNext,
                                cursor.getInt(cursor.getColumnIndexOrThrow("favourite")) == 1,
                                cursor.getInt(cursor.getColumnIndexOrThrow("highlighted")) == 1,
                                cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                        ));


                    }

                    counter++;
                    cursor.moveToNext();
                }
                cursor.close();
                
                // Clearing firstBearing makes handleRoutingUpdate capture a fresh XTK reference.
                firstBearing = BEARING_NOT_AVAILABLE;
                // routeId is set only after the list is complete.
                setRouteId(id);
            }

        }
    }


    public void startRoutingToPoint(Integer id, LatLong newPoint){
        // Type 1 marks navigation to a single point; the route id is cleared further down.
        setRoutingType(1);
        setRouteIndex(0);
        String name = "NavToPoint";
        routingList = new ArrayList<RoutingPoint>();
        // Id 0 means a free point with the default name; any other id names a waypoint row whose
        // name is used.
        if (!id.equals(0)) {
            // Get the name of the waypoint
            Cursor cursor = getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + id), new String[]{
                "_id",
                "name"
            }, null, null, null);
            // A missing row leaves the cursor empty and getString throws.
            cursor.moveToFirst();                    
            name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            cursor.close();
        }
        // The single point has no courses (-1 each) and a distance of 0.
        routingList.add(new RoutingPoint(
                0, 
                name,
                newPoint,
                -1,
                -1,
                0
        ));
        firstBearing = BEARING_NOT_AVAILABLE;
        // Clearing routeId tells clients that the active goal is a point, whose id is in wptId.
        setRouteId(null);
        setWptId(id);
    }

    public void stopRouting() {
        // routingList is cleared in place, so a list fetched earlier through getRoutingList
        // becomes empty too.
        routingList.clear();
        setRouteId(null);
        setWptId(null);
        setRouteIndex(0);
        setRoutingType(-1);
        setOnlyFav(false);
        setGoalLatitude(LATITUDE_NOT_AVAILABLE);
        setGoalLongitude(LONGITUDE_NOT_AVAILABLE);
        firstBearing = BEARING_NOT_AVAILABLE;
        setGoalBearing(BEARING_NOT_AVAILABLE);
        setGoalBearingNext(BEARING_NOT_AVAILABLE);
        setGoalDistance(DISTANCE_NOT_AVAILABLE);
        setGoalWpt("");
        setGoalXtk(LocationService.XTK_NOT_AVAILABLE);
        setTotalEte(0);
        setTotalEta(null);
        setNextEte(0);
        setNextEta(null);
        setFavEte(0);
        setFavEta(null);
        // CLEAR ALL THE MEETING POINTS FROM AIS VESSELS
        Iterator<Map.Entry<Integer, AisVesselModel>> it = aisMap.entrySet().iterator();
        while (it.hasNext()) {
            // Meeting points shown for AIS vessels are removed together with the route.
            it.next().getValue().meetingPoint = null;
        }

    }

    public boolean isRouting(){
        // Any routingType other than -1 counts as routing.
        return (!getRoutingType().equals(-1));
    }

    public Integer getRouteId(){
        synchronized (lock) {
            return routeId;
        }
    }
    private void setRouteId(Integer r){
        synchronized (lock) {
            this.routeId = r;
        }
    }

    public Integer getWptId() {
        synchronized (lock) {
            return wptId;
        }
    }
    private void setWptId(Integer w) {
        synchronized (lock) {
            wptId = w;
        }
    }
    public Integer getRoutingType() {
        synchronized (lock) {
            return routingType;
        }
    }
    private void setRoutingType(Integer r) {
        synchronized (lock) {
            routingType = r;
        }
    }

    public Integer getRouteIndex(){
        synchronized (lock) {
            return currRouteIndex;
        }
    }
    private void setRouteIndex(Integer r){
        synchronized (lock) {
            currRouteIndex = r;
        }
    }

    public void clearRoutingHighlighted(){
        // Changes the highlighted flag on the live route points that handleRoutingUpdate reads for
        // the fav ETE and ETA.
        for (RoutingPoint rp: routingList) {
            rp.setHighlighted(false);
        }
    }

    private void handleRoutingUpdate() {
        RoutingPoint nearestRp;
        // ONLY PROCESS ROUTING ON AVAILABLE POSITIONS
        if (isRouting() && getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE && getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE) {
            // i == 0 takes the first point unconditionally, so any non-empty list yields a valid
            // nearest index.
            int nearestIndex = -1;
            double nearestDist = Double.MAX_VALUE;
            // GET THE NEAREST POINT FROM THE ACTIVE ROUTING 
            for (int i = 0; i < routingList.size(); i++){
                RoutingPoint rp = routingList.get(i);
                double dist = MapUtils.distanceBetween(getLatitude(),getLongitude(), rp.point.latitude, rp.point.longitude);
                // On equal distances the earlier point stays nearest.
                if (i == 0 || dist < nearestDist) {
                    nearestDist = dist;
                    nearestIndex = i;
                }
            }

            int condition1 = 0;
            int condition2 = 0;
            Float c1_bearing = -1f;
            Float c2_bearing = -1f;

            RoutingPoint rp = routingList.get(nearestIndex);
            // NOW WEE CHECK CONDITIONS FOR NEXT ROUTING POINT
            if (rp.condition > 0) {
                // THE POINT HAVE A CONDITION TO BE MET FIRST
                c1_bearing = MapUtils.bearingBetween(
                    rp.point.latitude,
                    rp.point.longitude,
                    getLatitude(),
                    getLongitude()
                );
                // Bearings are moved into 0 to 360 before the difference. Example: -30 becomes
                // 330, and with c1_coumin 350 the difference -20 becomes 340, which is passed to
                // RoutingPoint.semiCourse.
                c1_bearing = (c1_bearing < 0) ? c1_bearing+360 : c1_bearing;
                double diffCAngle = c1_bearing - rp.c1_coumin;
                diffCAngle = (diffCAngle < 0) ? diffCAngle + 360 : diffCAngle;
                // A positive semiCourse result marks the condition as met.
                condition1 = (RoutingPoint.semiCourse(diffCAngle) > 0) ? 1 : 0;
            }

            if (rp.condition2 > 0) {
                // THE POINT HAVE A CONDITION TO BE MET FIRST
                c2_bearing = MapUtils.bearingBetween(
                    rp.buffPoint.latitude,
                    rp.buffPoint.longitude,
                    getLatitude(),
                    getLongitude()
                );
                // The second condition uses the buffer point and c2_coumin in the same way.
                c2_bearing = (c2_bearing < 0) ? c2_bearing+360 : c2_bearing;
                double diffCAngle = c2_bearing - rp.c2_coumin;
                diffCAngle = (diffCAngle < 0) ? diffCAngle + 360 : diffCAngle;
                // Same test as condition1, with the same normalisation.
                condition2 = (RoutingPoint.semiCourse(diffCAngle) > 0) ? 1 : 0;
            }
            // IF W'RE AT THE START POINT DIRECLY WEE NAVIGATE TO IT OR SIMPLY FIRST NAV POINT
            if (rp.condition == 0 || routingList.size() == 1) {
                // The nearest point stays the target when it has no condition, when it is the
                // route's only point, or when either condition is met; otherwise the target moves
                // to the following point.
                nearestRp = rp;
            } else if (condition1 != 0 || condition2 != 0 ) {
                nearestRp = rp;
            } else {
                nearestRp = routingList.get(nearestIndex + 1);
            }

            // SET & BROADCAST NEW TARGETS DATA
            setGoalLatitude(nearestRp.point.latitude);
            setGoalLongitude(nearestRp.point.longitude);
            // Distance and bearing go from own position to the chosen target.
            setGoalDistance(MapUtils.distanceBetween( getLatitude(), getLongitude(), getGoalLatitude(), getGoalLongitude()));
            setGoalBearing(MapUtils.bearingBetween(getLatitude(), getLongitude(), getGoalLatitude(), getGoalLongitude()));
            setGoalBearingNext(nearestRp.course);
            setGoalWpt(nearestRp.name);
            // goal_update fires only when the target index changes, not on every update.
            if ( getRouteIndex() != nearestRp.index ) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_GOAL_UPDATE);
                intent.putExtra(LocationService.ROUTEINDEX, nearestRp.index);
                sendBroadcast(intent);
            }            

            // Stored after the comparison above, so the next update compares against this target.
            setRouteIndex(nearestRp.index);

            // CALCULATE XTK USING ANGLE USING NEXT ITERATION INITIAL COURSE AS HEADING
            if (firstBearing == LocationService.BEARING_NOT_AVAILABLE) {
                // Captured once per routing start, so the XTK reference stays fixed while
                // approaching the first target.
                firstBearing = getGoalBearing();
            }

            // Points with a second condition use their stored incoming course as the XTK
            // reference; others use firstBearing.
            double course_entering = (nearestRp.condition2 > 0) ? nearestRp.prevcourse : firstBearing;
            setGoalXtk(GeoUtils.xtk(getGoalDistance(), course_entering, getGoalBearing()));

            // Update from Arriving point to total ETA/ETE
            double eteTime = getGoalDistance() / (getSpeed() * 1852);
            // ETE is hours: metres divided by knots times 1852 metres per hour. Example: 9260 m at
            // 10 knots is 9260 / 18520 = 0.5 h, and the ETA is the position time plus 1800
            // seconds.
            double totalDist = getGoalDistance();
            Calendar date = Calendar.getInstance();
            date.setTime(getDateTime()); 
            // Seconds are truncated to int when added to the position time.
            date.add(Calendar.SECOND, (int)(eteTime * 3600));
            setNextEte(eteTime);
            setNextEta(date.getTime());
            setFavEte(0);
            setFavEta(null);

            // Set the ETE & ETA for the points start at actual one
            // The fav one ETA is first setted only if the active target is not the fav one
            boolean firstFavFound = false;
            // Walks from the target to the end of the route, adding each leg's distance and time
            // to the running totals.
            for (int i = getRouteIndex(); i < routingList.size(); i++) {
                RoutingPoint rpp = routingList.get(i);
                // Each point from the target on stores its distance, ETE and ETA from own
                // position, accumulated leg by leg.
                rpp.farDistance = totalDist;
                rpp.ete = eteTime;
                rpp.eta = date.getTime();
                // This check covers the target point itself; later highlighted points are also set
                // by the i + 1 check below with the same values.
                if (rpp.isHighlighted()) {
                    setFavEte(eteTime);
                    setFavEta(date.getTime());
                }
                // The first favourite takes over the goal name and the next ETE and ETA although
                // the goal coordinates stay at the target.
                if (rpp.isFavourite()) {
                    if (!firstFavFound) {
                        setGoalWpt(rpp.name);
                        setNextEte(eteTime);
                        setNextEta(date.getTime());
                        firstFavFound = true;
                    }
                    // Each later favourite moves the total further, so total ends at the last
                    // favourite.
                    setTotalEte(eteTime);
                    setTotalEta(date.getTime());
                }
                // The distance of the last point's leg is added too, though no later point reads
                // it.
                totalDist += rpp.distanceNext;
                if ( i + 1 < routingList.size() ) {
                    // The last point adds no leg time.
                    eteTime += rpp.distanceNext / (getSpeed() * 1852);
                    date.add(Calendar.SECOND, (int)((rpp.distanceNext / (getSpeed() * 1852)) * 3600));
                    if (routingList.get(i+1).isHighlighted()) {
                        setFavEte(eteTime);
                        setFavEta(date.getTime());
                    }
                }
            }
            // Without favourites the total is the time to the last route point.
            if (!firstFavFound) {
                setTotalEte(eteTime);
                setTotalEta(date.getTime());
            }

            Intent intent = new Intent();
            // Listeners reread the goal, XTK, ETE and ETA values on this signal.
            intent.setAction("routingChangeSignal");
            sendBroadcast(intent);

        }
    }

    private class CalcMeetingOvertakeTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... none) {
            // Runs off the main thread on each broadcast tick while routing; vessels are read from
            // the live map while AIS updates may still arrive.
            Iterator<Map.Entry<Integer, AisVesselModel>> it = getAisMap().entrySet().iterator();
            while ( it.hasNext() ) {
                Map.Entry<Integer, AisVesselModel> vessel = it.next();
                final AisVesselModel avm = vessel.getValue();
                // Only vessels with starred == 1 get a new meeting point, which is null when no
                // point can be computed.
                if (avm.starred == 1) avm.meetingPoint = calcMeetingOvertakePoint(avm.mmsi);
            }
            return null;
        }
    }

    public MeetingPoint calcMeetingOvertakePoint(Integer vMmsi) {
        // Get VesselModel For The current vessel AIS model
        AisVesselModel avm;
        LineSegment seg1 = null;
        LineSegment seg2 = null;

        // Returned unchanged, with no coordinates, when the vessel is missing, routing is off or
        // the vessel position is unknown; any exception instead makes the method return null.
        MeetingPoint meetingO = new MeetingPoint();
        try {
            avm = getAisMap().get(vMmsi);


            // Own position is not checked here, only the vessel's.
            if ( avm != null && isRouting() && avm.latitude != LocationService.LATITUDE_NOT_AVAILABLE && avm.longitude != LocationService.LONGITUDE_NOT_AVAILABLE ) {
                // The segment distance tests below work in Web Mercator coordinates.
                Projection mercator = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:3857");
                
                int nearestIndex = -1;
                double nearestDist = Double.MAX_VALUE;
                // GET THE NEAREST POINT FROM THE ACTIVE ROUTING 
                for (int i = 0; i < routingList.size(); i++){
                    RoutingPoint rp = routingList.get(i);
                    // The route point nearest to the vessel is searched, not the one nearest to
                    // own position.
                    double dist = MapUtils.distanceBetween(avm.latitude,avm.longitude, rp.point.latitude, rp.point.longitude);
                    if (i == 0 || dist < nearestDist) {
                        nearestDist = dist;
                        nearestIndex = i;
                    }
                }
                RoutingPoint nearestRp = routingList.get(nearestIndex);

                // Convert parameters to google unit system
                Point2D.Double projected = mercator.transform(new Point2D.Double(nearestRp.point.longitude, nearestRp.point.latitude), new Point2D.Double(0, 0));
                // Projections take longitude as x and latitude as y.
                final Coordinate pointNearest = new Coordinate(projected.x, projected.y);
                projected = mercator.transform(new Point2D.Double(avm.longitude, avm.latitude), new Point2D.Double(0, 0));
                final Coordinate pointVessel = new Coordinate(projected.x, projected.y);
                projected = MapUtils.googleProjectedPoint(this.getLatitude(), this.getLongitude());
                final Coordinate pointMyVessel = new Coordinate(projected.x, projected.y);
                // 1000 projected units is the widest distance from the route the vessel may be; in
                // this projection a unit is a metre only at the equator and covers less true
                // distance toward the poles.
                final double CONST_DELTA = 1000;
                double seg1dist = Double.MAX_VALUE;
                double seg2dist = Double.MAX_VALUE;
                double course = nearestRp.course;
                int vesselLeg = nearestRp.index;

                // The leg before the nearest point exists only when that point is not the first,
                // and the leg after only when it is not the last; a missing leg keeps distance
                // MAX_VALUE and loses the comparison.
                if ( nearestRp.index > 0 ) {
                    RoutingPoint prevRp = this.getRoutingList().get(nearestRp.index - 1);
                    projected = mercator.transform(new Point2D.Double(prevRp.point.longitude, prevRp.point.latitude), new Point2D.Double(0, 0));        
                    final Coordinate aPoint1 = new Coordinate(projected.x, projected.y); 
                    // Check first Part of route 
                    seg1 = new LineSegment(aPoint1, pointNearest);
                    seg1dist = seg1.distance(pointVessel);
                }
                // The leg after the nearest point uses the next entry of routingList.
                if ( nearestRp.index + 1 != this.getRoutingList().size() ) {
                    RoutingPoint nextRp = this.getRoutingList().get(nearestRp.index + 1);
                    projected = mercator.transform(new Point2D.Double(nextRp.point.longitude, nextRp.point.latitude), new Point2D.Double(0, 0));        
                    final Coordinate aPoint2 = new Coordinate(projected.x, projected.y); 
                    // Check 2nd Part of route
                    seg2 = new LineSegment(pointNearest, aPoint2);
                    seg2dist = seg2.distance(pointVessel);
                }



                // A vessel more than 1000 units from both legs is off the route, and the exception
                // makes the method return null.
                if (!(seg2dist <= CONST_DELTA || seg1dist <= CONST_DELTA)) throw new Exception ("ROUT DISTANCE BUFFER EXCEDEED");

                // Determine convenient course we will follow
                double myCourse;
 
                // distP1 and distP2 are chains of points with a running partialDist; the meeting
                // point is later placed on one of them.
                ArrayList<DistancePoint> distP1 = new ArrayList<DistancePoint>();
                ArrayList<DistancePoint> distP2 = new ArrayList<DistancePoint>();

                // Calc according to the segment with less distance to the AIS vessel
                if (seg2dist < seg1dist) { 
                    // The nearer leg decides the reference course, and on equal distances the
                    // previous leg wins. vesselLeg ends as the index of the chosen leg's start point.
                    myCourse = course;
                    seg2.closestPoint(pointVessel);
                } else {
                    // Choosing the previous leg moves vesselLeg to that leg's start point.
                    myCourse = nearestRp.prevcourse;
                    vesselLeg = vesselLeg - 1;
                    seg1.closestPoint(pointVessel);
                }
                // The vessel counts as sailing against the leg unless its course is strictly
                // closer to the leg course than to this reverse. Both differences are taken
                // around the compass, from 0 to 180 degrees.
                double newCourse = MapUtils.invertCourse(myCourse);

                // VESSEL SAILING AGAINST THE COURSE OF THE SEGMENT
                boolean oppositeCourse = !(Math.abs((myCourse - avm.course + 540) % 360 - 180) < Math.abs((newCourse - avm.course + 540) % 360 - 180));

                // Worked oppositeCourse example: leg course 90 and vessel course 100 give
                // |(90-100+540)%360-180| = 10, against 170 for the reverse 270, so the vessel is
                // not opposite. My leg starts at getRouteIndex() - 1, and this branch is a vessel
                // on an earlier leg.
                if (vesselLeg < (getRouteIndex() - 1) ) {
                    // VESSEL BEHIND ME ON THE ROUTE
                    if (oppositeCourse) {
                        // A vessel behind me on the route sailing the other way is moving away and
                        // cannot meet me.
                        throw new Exception("ROU NO MEETING POINT");
                    } else if (this.getSpeed() > avm.speed) {
                        throw new Exception("ROU NO OVERTAKING POINT FROM VESSEL");
                    } else {
                        // For overtaking the overtaker's speed comes first, here the vessel's, so
                        // it must be at least as fast as me.
                        meetingO.setParameters(1, avm.speed, this.getSpeed());
                        DistancePoint dp = new DistancePoint(avm.latitude, avm.longitude, 0);
                        distP1.add(dp);
                        // distP1 runs from the vessel through the route points up to my position,
                        // with distances counted from the vessel.
                        for (int i = vesselLeg + 1; i < getRouteIndex() ; i++) {
                            RoutingPoint tmp2 = routingList.get(i);
                            dp = new DistancePoint(tmp2.name, tmp2.point.latitude, tmp2.point.longitude, dp.partialDist + MapUtils.distanceBetween(dp.latitude, dp.longitude, tmp2.point.latitude, tmp2.point.longitude));
                            distP1.add(dp);
                        }

                        // distP2 then continues from my position along the rest of the route,
                        // still counting from the vessel.
                        distP1.add(new DistancePoint(this.getLatitude(), this.getLongitude(), dp.partialDist + MapUtils.distanceBetween(dp.latitude, dp.longitude, this.getLatitude(), this.getLongitude())));
                        // Finally Set Second Array containing my way

                        for (int i = this.getRouteIndex() ; i < routingList.size(); i++) {
                            RoutingPoint tmp2 = routingList.get(i);
                            dp = new DistancePoint(tmp2.name, tmp2.point.latitude, tmp2.point.longitude, dp.partialDist + MapUtils.distanceBetween(dp.latitude, dp.longitude, tmp2.point.latitude, tmp2.point.longitude));
                            distP2.add(dp);
                        }                              
                    }
                } else if ( vesselLeg == (getRouteIndex() - 1) ) {
                    // VESSEL ON MY ARM
                    if ( MapUtils.distanceBetween(getLatitude(), getLongitude(), getGoalLatitude(), getGoalLongitude()) < MapUtils.distanceBetween(avm.latitude, avm.longitude, getGoalLatitude(), getGoalLongitude()) ) {
                        // I am ahead of the vessel
                        if (oppositeCourse) {
                            throw new Exception("ROU NO MEETING POINT ON SAME ARM");
                        } else if (this.getSpeed() > avm.speed) {
                            throw new Exception("ROU NO OVERTAKING POINT FROM VESSEL ON SAME ARM");
                        } else {
                            meetingO.setParameters(1, avm.speed, this.getSpeed());
                            // OVERTAKE --> Way of the vessel to my position
                            RoutingPoint tmp2 = routingList.get(vesselLeg);
                            // distP1 is the straight line from the vessel to me.
                            DistancePoint dp2 = new DistancePoint(tmp2.name, avm.latitude, avm.longitude, 0);
                            distP1.add(dp2);
                            tmp2 = routingList.get(getRouteIndex());
                            dp2 = new DistancePoint(tmp2.name, this.getLatitude(), this.getLongitude(), MapUtils.distanceBetween(avm.latitude,avm.longitude,this.getLatitude(),this.getLongitude()));
                            distP1.add(dp2);

                            // --> Way from the vessel along the rest of the route
                            dp2 = new DistancePoint(avm.latitude, avm.longitude, 0);
                            // distP2 starts again at the vessel with distance 0 and runs through
                            // the route points from my target on.
                            distP2.add(dp2);

                            for (int i = this.getRouteIndex(); i < routingList.size(); i ++) {
                                tmp2 = routingList.get(i);
                                dp2 = new DistancePoint(tmp2.name, tmp2.point.latitude, tmp2.point.longitude, dp2.partialDist + MapUtils.distanceBetween(dp2.latitude, dp2.longitude, tmp2.point.latitude, tmp2.point.longitude));
                                distP2.add(dp2);
                            }  
                        }
                    } else if (oppositeCourse) {
                        // Type 0 is meeting head-on with my speed first; distP1 is the straight
                        // line from me to the vessel.
                        meetingO.setParameters(0, this.getSpeed(), avm.speed);

                        // MEETING --> Way from my position to the vessel
                        RoutingPoint tmp2 = routingList.get(vesselLeg);
                        DistancePoint dp2 = new DistancePoint(tmp2.name, this.getLatitude(), this.getLongitude(), 0);
                        distP1.add(dp2);
                        tmp2 = routingList.get(getRouteIndex());
                        dp2 = new DistancePoint(tmp2.name, avm.latitude, avm.longitude, MapUtils.distanceBetween(getLatitude(), getLongitude(), avm.latitude, avm.longitude));
                        distP1.add(dp2);
                    } else if (this.getSpeed() > avm.speed) {
                        meetingO.setParameters(1, this.getSpeed(), avm.speed);
                        // OVERTAKE --> Way from my position to the vessel
                        RoutingPoint tmp2 = routingList.get(vesselLeg);
                        DistancePoint dp2 = new DistancePoint(tmp2.name, this.getLatitude(), this.getLongitude(), 0);
                        distP1.add(dp2);
                        tmp2 = routingList.get(getRouteIndex());
                        dp2 = new DistancePoint(tmp2.name, avm.latitude, avm.longitude, MapUtils.distanceBetween(getLatitude(), getLongitude(), avm.latitude, avm.longitude));
                        distP1.add(dp2);

                        // --> My way along the rest of the route
                        dp2 = new DistancePoint(this.getLatitude(), this.getLongitude(), 0);
                        distP2.add(dp2);

                        for (int i = this.getRouteIndex(); i < routingList.size(); i ++) {
                            tmp2 = routingList.get(i);
                            dp2 = new DistancePoint(tmp2.name, tmp2.point.latitude, tmp2.point.longitude, dp2.partialDist + MapUtils.distanceBetween(dp2.latitude, dp2.longitude, tmp2.point.latitude, tmp2.point.longitude));
                            distP2.add(dp2);
                        } 

                    } else throw new Exception("ROU NO OVERTAKING POINT FROM ME ON SAME ARM");

                } else { 
                    // VESSEL AHEAD OF ME ON THE ROUTE
                    if (oppositeCourse) {
                        // Vessel further along the route and coming towards me: type 0 with my
                        // speed first.
                        meetingO.setParameters(0, this.getSpeed(), avm.speed);
                        DistancePoint dp2 = new DistancePoint(this.getLatitude(), this.getLongitude(), 0);
                        distP1.add(dp2);

                        // distP1 goes from me through the points from my target to the start of
                        // the vessel's leg, then to the vessel.
                        for (int i = this.getRouteIndex(); i <= vesselLeg; i ++) {
                            RoutingPoint tmp2 = routingList.get(i);
                            dp2 = new DistancePoint(tmp2.name, tmp2.point.latitude, tmp2.point.longitude, dp2.partialDist + MapUtils.distanceBetween(dp2.latitude, dp2.longitude, tmp2.point.latitude, tmp2.point.longitude));
                            distP1.add(dp2);
                        }
                        // The last distP1 entry is the vessel, at the total distance between us
                        // along the route.
                        distP1.add(new DistancePoint(avm.latitude, avm.longitude, dp2.partialDist + MapUtils.distanceBetween(dp2.latitude, dp2.longitude, avm.latitude, avm.longitude)));
                    } else if (!(this.getSpeed() > avm.speed)) {
                        throw new Exception("ROU NO OVERTAKING POINT FROM ME");
                    } else {
                        meetingO.setParameters(1, this.getSpeed(), avm.speed);
                        DistancePoint dp2 = new DistancePoint(this.getLatitude(), this.getLongitude(), 0);
                        distP1.add(dp2);

                        //--> Way from my position to the vessel
                        for (int i = this.getRouteIndex(); i <= vesselLeg; i ++) {
                            RoutingPoint tmp2 = routingList.get(i);
                            dp2 = new DistancePoint(tmp2.name, tmp2.point.latitude, tmp2.point.longitude, dp2.partialDist + MapUtils.distanceBetween(dp2.latitude, dp2.longitude, tmp2.point.latitude, tmp2.point.longitude));
                            distP1.add(dp2);
                        }                                
                        distP1.add(new DistancePoint(avm.latitude, avm.longitude, dp2.partialDist + MapUtils.distanceBetween(dp2.latitude, dp2.longitude, avm.latitude, avm.longitude)));

                        // distP2 continues with the points after the vessel's leg, counting on
                        // from the last route point before it.
                        for (int i = vesselLeg + 1; i < routingList.size(); i ++) {
                            RoutingPoint tmp2 = routingList.get(i);
                            dp2 = new DistancePoint(tmp2.name, tmp2.point.latitude, tmp2.point.longitude, dp2.partialDist + MapUtils.distanceBetween(dp2.latitude, dp2.longitude, tmp2.point.latitude, tmp2.point.longitude));
                            distP2.add(dp2);
                        }                              
                    }
                }

                // calcTimeAndDistance receives the length of distP1; getType then selects which
                // chain holds the point.
                meetingO.calcTimeAndDistance(distP1.get(distP1.size() - 1).partialDist);
                // Place the meeting Point on the segment of the way that contains it
                DistancePoint segmentStart = null;
                DistancePoint segmentEnd = null;
                // Meetings are placed on distP1 and overtakes on distP2.
                if (meetingO.getType() == 0) {
                    for (int i = 0; i < distP1.size() ; i++) {
                        // The first point whose partialDist exceeds the meeting distance ends the
                        // containing segment and the point before starts it. Example: points at 0,
                        // 1500 and 4000 m with a meeting distance of 2000 give the segment 1500 to
                        // 4000, and the point lies 500 m from its start.
                        if (meetingO.getDistance() < distP1.get(i).partialDist) {
                            segmentEnd = distP1.get(i);
                            segmentStart = distP1.get(i-1);
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < distP2.size() ; i++) {
                        if (meetingO.getDistance() < distP2.get(i).partialDist) {
                            segmentEnd = distP2.get(i);
                            segmentStart = distP2.get(i-1);
                            break;
                        }
                    }
                }   
                // No point beyond the distance means the meeting lies past the end of the chain.
                if (segmentStart == null) throw new Exception("ROU CALC OUT OF ROUTE");           
                float segmentBearing = MapUtils.bearingBetween(segmentStart.latitude, segmentStart.longitude, segmentEnd.latitude, segmentEnd.longitude);
                // The point is placed along the segment's bearing, at the meeting distance minus
                // the distance already covered at the segment start.
                LatLong mPoint = MapUtils.getDestinationPoint(new LatLong(segmentStart.latitude, segmentStart.longitude), segmentBearing, meetingO.distance - segmentStart.partialDist);

                meetingO.setCoords(mPoint.latitude, mPoint.longitude);
                // The segment ends are kept with the meeting point for clients.
                meetingO.basePoint = segmentStart;
                meetingO.endPoint = segmentEnd;


            }


        } catch (Exception e) {
            // Every failure above, including the explicit no-meeting cases, ends here and yields
            // null.
            e.printStackTrace();
            return null;
        }

        return meetingO;
    }


    public ArrayList<RoutingPoint> getRoutingList() {
        synchronized (lock) {
            // routingList is only ever assigned ArrayList instances here, so the cast holds; the
            // result is null before any routing start and is the live list, not a copy.
            return (ArrayList<RoutingPoint>)routingList;
        }    
    }
    /**
     * Goal fields follow the same single-lock pattern as own position; stopRouting returns them to
     * their sentinels.
     */
    public void setGoalLatitude(double goalLatitude) {
        synchronized (lock) {
            this.goalLatitude = goalLatitude;
        }    
    }
    public double getGoalLatitude() {
        synchronized (lock) {
            return this.goalLatitude;
        }    
    }
    public void setGoalLongitude(double goalLongitude) {
        synchronized (lock) {
            this.goalLongitude = goalLongitude;
        }    
    }
    public double getGoalLongitude() {
        synchronized (lock) {
            return this.goalLongitude;
        }    
    }

    public void setGoalBearingNext(double goalBearingNext) {
        synchronized (lock) {
            this.goalBearingNext = goalBearingNext;
        }    
    }
    public double getGoalBearingNext() {
        synchronized (lock) {
            return this.goalBearingNext;
        }    
    }


    public void setGoalBearing(double goalBearing) {
        synchronized (lock) {
            this.goalBearing = goalBearing;
        }    
    }
    public double getGoalBearing() {
        synchronized (lock) {
            return this.goalBearing;
        }    
    }

    public void setGoalDistance(double goalDistance) {
        synchronized (lock) {
            this.goalDistance = goalDistance;
        }    
    }
    public double getGoalDistance() {
        synchronized (lock) {
            return this.goalDistance;
        }    
    }
    public void setGoalWpt(String goalWpt) {
        synchronized (lock) {
            this.goalWpt = goalWpt;
        }    
    }
    public String getGoalWpt() {
        synchronized (lock) {
            return this.goalWpt;
        }    
    }
    public void setGoalXtk(double goalXtk) {
        synchronized (lock) {
            this.goalXtk = goalXtk;
        }    
    }
    public double getGoalXtk() {
        synchronized (lock) {
            return this.goalXtk;
        }    
    }
    public void setTotalEte(double totalEte) {
        synchronized (lock) {
            this.totalEte = totalEte;
        }    
    }
    public double getTotalEte() {
        synchronized (lock) {
            return this.totalEte;
        }
    }
    public void setTotalEta(Date totalEta) {
        synchronized (lock) {
            this.totalEta = totalEta;
        }    
    }
    public Date getTotalEta() {
        synchronized (lock) {
            return this.totalEta;
        }    
    }


    public void setNextEte(double nextEte) {
        synchronized (lock) {
            this.nextEte = nextEte;
        }    
    }
    public double getNextEte() {
        synchronized (lock) {
            return this.nextEte;
        }
    }
    public void setNextEta(Date nextEta) {
        synchronized (lock) {
            this.nextEta = nextEta;
        }    
    }
    public Date getNextEta() {
        synchronized (lock) {
            return this.nextEta;
        }    
    }

    public void setFavEte(double favEte) {
        synchronized (lock) {
            this.favEte = favEte;
        }    
    }
    public double getFavEte() {
        synchronized (lock) {
            return this.favEte;
        }
    }
    public void setFavEta(Date favEta) {
        synchronized (lock) {
            this.favEta = favEta;
        }    
    }
    public Date getFavEta() {
        synchronized (lock) {
            return this.favEta;
        }    
    }

    /**
     * stopRouting resets this flag to false.
     */
    public void setOnlyFav(boolean b) {
        synchronized (lock) {
            this.onlyFav = b;
        }        
    }
    public boolean isOnlyFav() {
        synchronized (lock) {
            return this.onlyFav;
        }        
    }

    public void clearSharedMap() {
        // Empties the shared vessels and signals listeners; the next server reply refills the map.
        sharedMap.clear();
        Intent intent = new Intent();
        intent.setAction("sharedDataChangeSignal");
        sendBroadcast(intent);
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service instance itself, so every bound client works on the same
         * state.
         */
        public LocationService getService() {
            // Return this instance of LocalService so clients can call public methods
            return LocationService.this;
        }
    }
}
