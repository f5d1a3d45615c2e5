/*
 * Shows a mapsforge chart in a support fragment and keeps it in step with a bound LocationService.
 * Location broadcasts move and reshape the own-vessel overlays, AIS and shared-vessel loaders
 * redraw other vessels, and background tasks read routes, tracks and points of interest from the
 * content provider and add them as layers. Base map data comes from map files listed in the
 * provider plus the .map files in the app's Nautic folder, drawn through two tile caches whose
 * list order (render cache first, external tile store second) createLayers and switchRenderTheme
 * rely on. Touches drive snap-to-location, the length tool and the route-waypoint distance tool,
 * whose state lives in currentMapTool, wptMeasuring and toolsItems. Setup is split between
 * onCreate (service binding) and onCreateView (views, caches, layers, receivers, loaders), and
 * onDestroy undoes both, so the receivers and the binding outlive onDestroyView.
 */
package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.adapters.DynamicInfoAdapter;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.dialogs.InfoDialogFragment;
import ibc.mobile.aispilot.loaders.AisLoader;
import ibc.mobile.aispilot.loaders.InfoLoader;
import ibc.mobile.aispilot.models.AisVesselModel;
import ibc.mobile.aispilot.models.SharedLoader;
import ibc.mobile.aispilot.models.SharedVesselModel;
import ibc.mobile.aispilot.overlay.RotatingMarker;
import ibc.mobile.aispilot.overlay.SafeMarker;
import ibc.mobile.aispilot.overlay.SafePolygon;
import ibc.mobile.aispilot.overlay.SafePolyline;
import ibc.mobile.aispilot.routing.MeetingPoint;
import ibc.mobile.aispilot.routing.RoutingPoint;
import ibc.mobile.aispilot.services.LocationService;
import ibc.mobile.aispilot.utils.Constants;
import ibc.mobile.aispilot.utils.FormatUtils;
import ibc.mobile.aispilot.utils.MapUtils;
import ibc.mobile.aispilot.views.MapScaleBarImpl;
import ibc.mobile.aispilot.views.MapScaleBarView;
import ibc.mobile.aispilot.views.RotateView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.CustomGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TileStore;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.layer.tilestore.TileStoreLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewDimension;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.mapsforge.map.util.MapViewProjection;

/**
 * Fragment that owns the map view and its overlay layers. The host activity must implement both
 * ITripActivity, which is cast on many calls, and OnMapFragmentListener, which onAttach checks.
 * Several layer lists are only created in onCreateView, so public methods that touch those lists
 * assume the view already exists.
 */
public class MapFragment extends Fragment {
    // AIS Loader id
    private static final int AISLOADER_ID = 0;
    // Info Loader id
    private static final int INFOLOADER_ID = 1;
    //Shared loader id
    private static final int SHAREDLOADER_ID = 3;
    // layout elements
    public RotateView rotateView;
    /**
     * Public so the host activity can reach the view directly; centering, pixel projection and
     * layer changes in this class all go through its model and its layer manager.
     */
    public MapView mapView;
    /**
     * shortInfoView is the readout shared by the measuring tools, and aisBuffTextView is the AIS
     * playback label showing either the file name or the buffering text.
     */
    private TextView shortInfoView, aisBuffTextView;
    /**
     * The crosshair image, whose drawable onResume swaps to the inverted variant when inverted
     * colours are enabled.
     */
    private ImageView zoomInView, zoomOutView, rightMenuButton, snapToLocationView, markerView;
    private ImageView lengthToolView, aisPlayImageView;
    private ImageView crossView;
    private Handler centerHandler;
    /**
     * xtkBar displays the cross-track error and ignores user drags, while aisSeekBar both shows
     * and sets the current line of AIS file playback.
     */
    private SeekBar xtkBar, aisSeekBar;
    /**
     * Container of the AIS playback controls; updateAisBarVisibility shows it only in AIS
     * simulator GPS mode and otherwise removes it from layout.
     */
    private FrameLayout backPaneLayout;
    /**
     * Most recent bubble bitmap built by a showBubble method or a waypoint tap; each new bubble
     * overwrites this reference, while the marker built from it holds the bitmap until that marker
     * is removed.
     */
    private Bitmap bubble;
    // reference to locationService
    private LocationService mService;
    /**
     * True from onServiceConnected until onServiceDisconnected. Most code that reads mService
     * checks this flag first, because mService stays null until the binding has completed.
     */
    private boolean mBound = false;
    // vessel to snap to once bound (a snap asked before the binding completes)
    private Integer pendingSnapMmsi;
    // local tag for rendering
    private TileRendererLayer tileRendererLayer;
    // overlay circles
    private List<Layer> circleLayers;
    // reference map center for long press context
    private LatLong lastMapCenter;
    // zoom level at the start of a touch
    private Integer lastZoomLevel;
    // dynamic grid -> reference grid and custom adapter
    private DynamicGridView infoGrid;
    /**
     * Adapter behind the info grid: InfoLoader results replace its contents, cleanInfoBoxes sets
     * its column count and text size, and the action mode reads its items to persist their order.
     */
    private DynamicInfoAdapter infoAdapter;
    // action mode = context popup
    private ActionMode mActionMode = null;
    // Map preferences
    private PreferencesFacade preferencesFacade;
    // List of map file based layers.
    protected List<TileCache> tileCaches = new ArrayList<TileCache>();
    //LayerManager and main ref Layers
    private LayerManager layerManager;
    private Layers mapLayers;
    // MapTiles
    private MultiMapDataStore multiMapDataStore;
    //Polyline for recording display
    private Polyline recordLine;
    //Info box line
    private Polyline boxLine;
    //Focus marker
    private SafeMarker focusMarker;
    //Routing line
    private Polyline routingLine;
    //Self ship marker
    private RotatingMarker selfMarker;
    //Self ship shape
    private Polygon selfShape;
    //Self Motion Line
    private Polyline selfMotionLine;
    //Self Motion Point (heading marker)
    private Marker selfMotionPoint;
    //Self Heading Line
    private Polyline selfHeadingLine;
    //Circles layers for ranging system
    private List<Layer> ringLayers;
    //Flag to know if snapping to user location
    private boolean snapToLocation = false;
    //Ais Shoip Layers
    private ArrayList<Layer> shipLayers;
    //Shared vessels layers
    private ArrayList<Layer> sharedLayers;
    //Buoy markers
    List<SafeMarker> buoyMarkers;
    //Meeting Markers
    List<SafeMarker> meetingMarkers;
    //current night mode
    private String currentNightMode;
    //Map Fragment Callback
    public OnMapFragmentListener mapFragmentCallback;
    //need to initialize map
    private boolean centerAtFirstFix;
    //Key for boolean value inside icicle bundle
    private static final String BUNDLE_SNAP_TO_LOCATION = "snapToLocation";
    //loader manager
    private LoaderManager loaderManager;
    //Ais Loaders Callbacks
    private LoaderManager.LoaderCallbacks<ArrayList<HashMap<String, String>>> iCallbacks;
    /**
     * AIS vessel loader callbacks; each delivered list replaces every layer kept in shipLayers.
     */
    private LoaderManager.LoaderCallbacks<ArrayList<AisVesselModel>> mCallbacks;
    /**
     * Shared vessel loader callbacks; each delivered list replaces every layer kept in
     * sharedLayers.
     */
    private LoaderManager.LoaderCallbacks<ArrayList<SharedVesselModel>> sCallbacks;
    //Load Buoys Task
    private AsyncTask<Void, Void, Boolean> showBuoysTask;
    //Load Tracks Task
    private AsyncTask<Void, Void, Boolean> showTracksTask;
    //Loadd Routes Task
    private AsyncTask<Void, Void, Boolean> showRoutesTask;
    //Load POIs Task
    private AsyncTask<Void, Void, Boolean> showPoisTask;
    //Marker Array
    List<SafeMarker> markerArray;
    List<SafeMarker> buoyArray;
    //Preferences Facade for Default Value
    private PreferencesFacade defPreferencesFacade;
    //Current Rotation Mode
    private String currentRotationMode;
    //LengthTool polyline, marker and circle
    private Marker lengthToolEndMarker;
    /**
     * Polyline of the active measuring tool: initLengthTool gives it two points, a fixed start and
     * a moving end, while initLengthWptTool starts it at one waypoint that endLengthWptTool
     * extends along the route.
     */
    private org.mapsforge.map.layer.overlay.Polyline lengthToolWay;
    /**
     * Dashed circle centred on the length-tool start point; its radius is set to the measured
     * distance on every map move.
     */
    private org.mapsforge.map.layer.overlay.Circle lengthToolCircle;
    //various constants
    public static final int NO_MAP_TOOL = 0, LENGTH_MAP_TOOL = 1, AREA_MAP_TOOL = 2, WPT_LENGTH_MAP_TOOL = 3;
    public static final int NO_WPT_TOOL = 0, LENGTH_WPT_TOOL = 1;
    private Tile currTile = null;
    private int tac = 0;
    /**
     * Zoom level used by QueryMapFileTask to choose the single map tile whose points of interest
     * are searched after a long press.
     */
    private static final byte QUERY_ZOOM_LEVEL = 13;
    //ais play bar seekbar update flag
    private boolean updateAisSeekBar = true;
    //Map tools items
    private List<Layer> toolsItems = new ArrayList<>();
    //Info for measure of waypoints distances
    private Integer[] lengthWptArr = {null, null, null, null, null};
    /**
     * True between the waypoint long press that starts the waypoint distance tool and the tap on a
     * second waypoint of the same route that finishes it. While it is false and that tool is still
     * selected, the next touch-down clears the tool.
     */
    private boolean wptMeasuring = false;
    /**
     * Tool currently selected; toggleMapTools changes it, and handleMovements resets it to
     * NO_MAP_TOOL when it clears a finished waypoint measurement.
     */
    private int currentMapTool = NO_MAP_TOOL;
    private int currentWptTool = NO_WPT_TOOL;
    //Marker Layer for tool
    private Marker toolMarker;

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    // Service Connection Object
    private ServiceConnection mConnection = new ServiceConnection() {

        // Runs on the main thread once bindService succeeds. mService calls only become possible
        // from here, so work that depends on service state (the pending AIS snap, play button
        // state, route highlighting, the recorded track) starts here rather than in onCreateView.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to LocationService, cast the IBinder and get LocalService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // A snapToAisShip call made before binding stored its id here; replaying it now
            // centres the map on that vessel.
            if (pendingSnapMmsi != null) snapToAisShip(pendingSnapMmsi);
            Resources res;
            // The icon shows the action a tap will perform: a play icon while the simulator is
            // paused and a pause icon while it runs, matching the toggle in the play button's
            // click listener.
            if (mService.isAisSimulatorPaused()) {
                res = getActivity().getResources();
                setAisBarPlayButton(res.getDrawable(android.R.drawable.ic_media_play));
            } else {
                res = getActivity().getResources();
                setAisBarPlayButton(res.getDrawable(android.R.drawable.ic_media_pause));
            }
            //set file name for play bar set the text
            String filepath = ((ITripActivity)getActivity()).getCurrentAisFileName();
            String fileName = "";
            if (!filepath.equals("")) {
                File file = new File(((ITripActivity)getActivity()).getCurrentAisFileName());
                fileName = file.getName();
            } else {
                fileName = getActivity().getResources().getString(R.string.label_buffering);
            }
            setAisPlayTextView(fileName);
            // Routes load only after binding because ShowRoutesTask asks the service which route
            // is being navigated in order to draw it with the active colour and icon; before
            // binding every route would be drawn as inactive.
            showRoutesTask = new ShowRoutesTask();
            showRoutesTask.execute();

            // Rebuilds recordLine from the track being recorded; ShowTrackingTask needs
            // mService.isTracking() and the track id, so it also has to wait for the binding.
            new ShowTrackingTask().execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset and mService keeps its last reference, so guards have to test
            // mBound rather than test mService for null.
            mBound = false;
        }
    };

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    // Factory Method - CONST
    public static MapFragment newInstance() {
        // Takes no arguments; all configuration comes from the host activity and from preferences
        // when the view is created.
        MapFragment fragment = new MapFragment();
        return fragment;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Bind to LocationService
        Intent intent = new Intent(getActivity(), LocationService.class);
        // Binding starts before super.onCreate and is released only in onDestroy, so it spans view
        // re-creation. BIND_AUTO_CREATE starts the service if it is not already running.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        super.onCreate(savedInstanceState);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onCreateOptionsMenu add the map menu to the activity's options.
        setHasOptionsMenu(true);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the snap flag is saved here; onCreateView reads it back and re-enables snapping on
        // re-creation. Map position and zoom are persisted separately through preferencesFacade in
        // onPause.
        outState.putBoolean(BUNDLE_SNAP_TO_LOCATION, snapToLocation);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Reset the indicators to disable the snap to location
    public void disableSnapToLocation(boolean immediate) {
        // Called on user pans, ship and meeting-point snaps and the toggle button, so any manual
        // or explicit re-centre stops the map from following the own vessel; the button goes back
        // to its inactive icon.
        snapToLocation = false;
        snapToLocationView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.goto_tool));
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Set the necessary indicators to enable the snap to location and center the map
    public void enableSnapToLocation(boolean immediate) {
        // Sets the flag first, so each later location broadcast keeps the map following through
        // snapToMe. Without a screen offset, snapToMe centres at once when bound with a fix. With
        // an offset, the map is centred on the raw position when a fix exists, and the offset is
        // applied on the next broadcast.
        snapToLocation = true;
        if (!((ITripActivity)getActivity()).isScreenOffset()) {
            snapToMe();
        } else if (mBound && mService.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE && mService.getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE) {
            // Tells the user the offset centre is pending; this branch runs only when the service
            // is bound and both coordinates are available.
            Toast.makeText(getActivity(), "Calculando offset de pantalla...", Toast.LENGTH_SHORT).show();
            // Raw position first; snapToMe, called from the next location broadcast while snapping
            // is on, then moves the centre to the offset point.
            mapView.getModel().mapViewPosition.setCenter(new LatLong(mService.getLatitude(), mService.getLongitude()));
        }
        // The active icon marks that the map now follows the vessel.
        snapToLocationView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.goto_tool_act));
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Immediately snapping the map to self location
    public void snapToMe() {
        // Centres the map on the own vessel using the service's last position; nothing happens
        // when unbound or when either coordinate equals the service's not-available value. With
        // screen offset enabled the centre is moved ahead of the vessel along its direction, so
        // the vessel sits off-centre on the side opposite its travel; otherwise the centre is the
        // position itself.
        if (mBound) {
            if (mService.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE && mService.getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE) {
                if (((ITripActivity)getActivity()).isScreenOffset()) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    display.getMetrics(metrics);
                    // Half the screen size in pixels bounds the offset; for a 1080 x 1920 display
                    // w = 540 and h = 960.
                    double w = metrics.widthPixels / 2.0;
                    double h = metrics.heightPixels / 2.0;
                    double bearing = 0f;
                    // In rotation mode "heading" the compass heading is used when the service has
                    // one; otherwise the bearing (course over ground) sets the offset direction.
                    if (currentRotationMode.equals("heading") && mService.getHeading() != LocationService.HEADING_NO_DISPONIBLE) {
                        bearing = mService.getHeading();
                    } else {
                        bearing = mService.getBearing();
                    }

                    // When isNorthFixed() is false the offset is worked out as a screen-pixel
                    // vector along the bearing; when it is true the else branch works out a
                    // geographic point along the bearing instead.
                    if (!((ITripActivity)getActivity()).isNorthFixed()) {
                        // Starts with the half-diagonal length pointed along the bearing, with
                        // screen y growing downward, so bearing 0 gives a negative y (up) and
                        // bearing 90 a positive x (right). For 540 x 960 the distance is
                        // sqrt(540^2 + 960^2) ≈ 1101.4.
                        double distance = Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2));
                        double offsetx = distance * Math.sin(Math.toRadians(bearing));
                        double offsety = -1 * distance * Math.cos(Math.toRadians(bearing));

                        // Shrinks the whole vector so x stays within plus or minus w while keeping
                        // its direction. Bearing 90 gives offsetx ≈ 1101.4 > 540, so t ≈ 0.49 and
                        // the vector becomes about (540, 0).
                        if (offsetx > w) {
                            double t = w / offsetx;
                            offsetx = offsetx * t;
                            offsety = offsety * t;
                        } else if (offsetx < -w) {
                            double t = -w / offsetx;
                            offsetx = offsetx * t;
                            offsety = offsety * t;
                        }

                        // The same clamp for y, applied after the x clamp, so the result lies
                        // inside the half-screen rectangle. Bearing 0 gives offsety ≈ -1101.4 <
                        // -960, so t ≈ 0.872 and the vector becomes (0, -960).
                        if (offsety > h) {
                            double t = h / offsety;
                            offsetx = offsetx * t;
                            offsety = offsety * t;
                        } else if (offsety < -h) {
                            double t = -h / offsety;
                            offsetx = offsetx * t;
                            offsety = offsety * t;
                        }

                        Point selfPoint = new MapViewProjection(mapView).toPixels(new LatLong(mService.getLatitude(), mService.getLongitude()));
                        // Only 70% of the clamped offset is applied: with bearing 0 on the 540 x
                        // 960 example the centre moves 672 px above the vessel, so the vessel
                        // appears in the lower part of the screen.
                        double bufferDistance = 0.7;
                        double offsetPointX = selfPoint.x + offsetx * bufferDistance;
                        double offsetPointY = selfPoint.y + offsety * bufferDistance;
                        // Converts the offset pixel back to coordinates at the current zoom, so
                        // the offset keeps its screen size while its ground distance changes with
                        // zoom.
                        LatLong offsetPoint = new MapViewProjection(mapView).fromPixels(offsetPointX, offsetPointY);
                        mapView.getModel().mapViewPosition.setCenter(offsetPoint);
                    } else {
                        Point selfPoint = new MapViewProjection(mapView).toPixels(new LatLong(mService.getLatitude(), mService.getLongitude()));
                        // In this branch the offset length is 0.7 of the half height, for example
                        // 0.7 * 960 = 672 px, first taken straight down on screen from the vessel.
                        double distance = 1.0 * h;
                        double bufferDistance = 0.7;
                        distance = distance * bufferDistance;
                        LatLong offsetPoint = new MapViewProjection(mapView).fromPixels(selfPoint.x, selfPoint.y + distance);
                        // For a positive bearing the pixel point only serves to measure a ground
                        // distance; the centre is then placed that far from the vessel along the
                        // bearing. A bearing of 0 or below keeps the point straight below the
                        // vessel on screen.
                        if (bearing > 0) {
                            double geoDistance = MapUtils.distanceBetween(mService.getLatitude(), mService.getLongitude(), offsetPoint.latitude, offsetPoint.longitude);
                            offsetPoint = MapUtils.getDestinationPoint(new LatLong(mService.getLatitude(), mService.getLongitude()), bearing, geoDistance);
                        }

                        mapView.getModel().mapViewPosition.setCenter(offsetPoint);
                    }
                } else {
                    // No offset requested: the centre is exactly the fix.
                    mapView.getModel().mapViewPosition.setCenter(new LatLong(mService.getLatitude(), mService.getLongitude()));
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //return value of snap to location
    public boolean isSnapToLocationEnabled() {
        return snapToLocation;
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    private boolean isCenterAtFirstFix() {
        return centerAtFirstFix;
    }


    private void setCenterAtFirstFix(boolean centerAtFirstFix) {
        this.centerAtFirstFix = centerAtFirstFix;
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    // check and set fragment callback to the activity
    @Override
    public void onAttach(Activity activity) {
        // getActivity() is usable right after super.onAttach because the activity is attached by
        // then; AIS windows are re-shown before the listener check below.
        super.onAttach(activity);

        ((ITripActivity)getActivity()).reShowAisWindows();

        try {
            // A host that does not implement the listener produces a ClassCastException with a
            // readable message at attach time, before onResume tries to call the callback.
            mapFragmentCallback = (OnMapFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMapFragmentListener");
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //set reference activity to null when detaching from activity
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the null check in onResume skips the refresh callback after detachment.
        mapFragmentCallback = null;
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Cancel and null all async tasks
    @Override
    public void onDestroyView() {
        // Cancels the four tasks held in fields, with interruption; a cancelled AsyncTask does not
        // run onPostExecute, so none of them adds layers after the view is gone. The fields are
        // nulled so later checks see no task.
        super.onDestroyView();
        if (showBuoysTask != null) {
            showBuoysTask.cancel(true);
            showBuoysTask = null;
        }
        if (showPoisTask != null) {
            showPoisTask.cancel(true);
            showPoisTask = null;
        }
        if (showRoutesTask != null) {
            showRoutesTask.cancel(true);
            showRoutesTask = null;
        }
        if (showTracksTask != null) {
            showTracksTask.cancel(true);
            showTracksTask = null;
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //easy way to check tablet
    public boolean isTablet(Context context) {
        // Compares the screen-size bits of the configuration with the large and xlarge buckets;
        // normal and small screens return false. The result enlarges shortInfoView text and forces
        // software rendering of the map on older tablets.
        boolean xLarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xLarge || large);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the map screen in a fixed order: views and listeners, map model and scale bar,
        // tile caches and layers, broadcast receivers, info grid, then loaders and background
        // tasks. Later steps depend on earlier ones: createLayers needs the caches, and the loader
        // callbacks need the layer lists and infoAdapter.
        View v;
        // The north-fixed variant inflates a layout with a RotateView that rotateMapView turns;
        // the other layout has none, which leaves rotateView null so rotateMapView does nothing.
        if (((ITripActivity)getActivity()).isNorthFixed()) {
            v = inflater.inflate(R.layout.fragment_map, container, false);
            rotateView = (RotateView) v.findViewById(R.id.rotateView);
            rotateView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            v = inflater.inflate(R.layout.fragment_map_itrip, container, false);
        }

        centerHandler = new Handler();

        rightMenuButton = (ImageView) v.findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ITripActivity)getActivity()).openRightDrawer();
            }
        });

        //Shared Preferecences from activity
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getClass().getSimpleName(), getActivity().MODE_PRIVATE);
        // Map model state lives in the activity's own preferences file named after its class;
        // getPersistableId returns the same name for the render tile cache, tying both to the host
        // activity type.
        preferencesFacade = new AndroidPreferences(sharedPreferences);

        //Default Shared Preferences
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // User settings such as measure unit, vectors, rings, vessel dimensions and colours are
        // read across the class from the default preferences through this facade.
        defPreferencesFacade = new AndroidPreferences(defaultSharedPreferences);

        // Remembered so onResume can tell whether the night colour choice changed while the
        // fragment was in the background.
        currentNightMode = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));
        zoomInView = (ImageView) v.findViewById(R.id.zoomInButton);
        zoomInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.getModel().mapViewPosition.zoomIn();
            }
        });
        zoomOutView = (ImageView) v.findViewById(R.id.zoomOutButton);
        zoomOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.getModel().mapViewPosition.zoomOut();
            }
        });

        snapToLocationView = (ImageView) v.findViewById(R.id.snapToLocationView);
        // Restores snapping after re-creation. The binding callback runs later on this same
        // thread, so mBound is still false and no centring happens here; the restored flag makes
        // the next location broadcast call snapToMe.
        if (savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_SNAP_TO_LOCATION)) {
            enableSnapToLocation(true);
        }
        snapToLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between following the vessel and free panning.
                if (isSnapToLocationEnabled()) {
                    disableSnapToLocation(true);
                } else {
                    enableSnapToLocation(true);
                }
            }
        });

        //Reference set the marker view button
        markerView = (ImageView) v.findViewById(R.id.markerView);
        // Drops a marker at the map centre and opens the marker dialog for it through
        // setToolMarker.
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setToolMarker();
            }
        });

        //lengthToolView
        lengthToolView = (ImageView) v.findViewById(R.id.lengthToolView);
        lengthToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing again while the length tool is active turns it off, because
                // toggleMapTools deselects a tool chosen twice.
                toggleMapTools(LENGTH_MAP_TOOL);
            }
        });

        //crossView
        crossView = (ImageView) v.findViewById(R.id.crosshairImage);

        //short info view
        shortInfoView = (TextView) v.findViewById(R.id.shortInfoView);
        // Larger readout text on large and xlarge screens.
        if (isTablet(getActivity())) {
            shortInfoView.setTextSize(20);
        }

        //xtk bar
        xtkBar = (SeekBar) v.findViewById(R.id.xtkBar);
        xtkBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int originalProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar is display-only: any user change is undone by restoring the progress
                // captured when the touch began, so only updateXtkBarThumb actually moves it.
                if (fromUser) {
                    xtkBar.setProgress(originalProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress = xtkBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // On a fresh fragment the service is not bound yet, so the first thumb shows 0 m at the
        // centre position 100; location broadcasts update it afterwards.
        updateXtkBarThumb();
        updateXtkBarVisibility();

        //Ais back pane
        backPaneLayout = (FrameLayout) v.findViewById(R.id.backPaneLayout);
        aisBuffTextView = (TextView) v.findViewById(R.id.aisBuffTextView);
        aisPlayImageView = (ImageView) v.findViewById(R.id.aisPlayImageView);
        aisSeekBar = (SeekBar) v.findViewById(R.id.playSeekBar);
        // Dragging stops the progress updates from aReceiver so the thumb is not pulled back while
        // held; releasing restarts the simulation from the chosen line and resumes the updates.
        aisSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateAisSeekBar = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mBound) {
                    ((ITripActivity)getActivity()).showLoadingBar();
                    setAisPlayTextView(getActivity().getResources().getString(R.string.label_buffering));
                    // The progress is a line index, because aReceiver sets the bar maximum to the
                    // total line count and the progress to the current line; the service restarts
                    // the AIS file from that line. Without a binding the drag only re-enables
                    // updates.
                    mService.startGpsModeAisSim(((ITripActivity)getActivity()).getCurrentAisFileName(), seekBar.getProgress());
                }
                updateAisSeekBar = true;
            }
        });
        // The playback pane is shown only in AIS simulator GPS mode.
        updateAisBarVisibility();
        aisPlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the simulator and swaps the icon to the opposite action; without a
                // binding the tap does nothing.
                if (mBound) {
                    if (mService.isAisSimulatorPaused()) {
                        mService.resumeGpsModeAisSim();
                        setAisBarPlayButton(getActivity().getResources().getDrawable(android.R.drawable.ic_media_pause));
                    } else {
                        mService.pauseGpsModeAisSim();
                        setAisBarPlayButton(getActivity().getResources().getDrawable(android.R.drawable.ic_media_play));
                    }
                }
            }
        });

        // find a reference to MapView from layout
        mapView = (MapView) v.findViewById(R.id.mapView);
        // Software rendering for the map view only on tablets below Android 6.0 (API 23).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (isTablet(getActivity())) {
                mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        // Loads the map position and zoom that onPause saved through the same facade;
        // initializePosition later replaces a 0,0 centre with the default.
        mapView.getModel().init(preferencesFacade);
        mapView.setClickable(true);

        // Both layouts use a fixed tile size of 768; the north-fixed one uses an overdraw factor
        // of 0.9 instead of 1. Both values must be set before createTileCaches, which sizes the
        // caches from them.
        if (((ITripActivity)getActivity()).isNorthFixed()) {
            mapView.getModel().displayModel.setFixedTileSize(768);
            mapView.getModel().frameBufferModel.setOverdrawFactor(0.9);
        } else {
            mapView.getModel().frameBufferModel.setOverdrawFactor(1);
            mapView.getModel().displayModel.setFixedTileSize(768);
        }

        // The built-in scale bar is hidden and replaced by MapScaleBarView, which draws a scale
        // bar built from the same map model.
        mapView.getMapScaleBar().setVisible(false);

        //-------------------------------------------------------------------------------------------------------------------
        //-------------------------------------------------------------------------------------------------------------------
        //-------------------------------------------------------------------------------------------------------------------
        //MANUALLY MANAGE CUSTOM ANDROID SCALE BAR
        //--init most of the stuff here--
        MapViewPosition mapViewPosition = mapView.getModel().mapViewPosition;
        MapViewDimension mapViewDimension = mapView.getModel().mapViewDimension;
        AndroidGraphicFactory graphicFactory = AndroidGraphicFactory.INSTANCE;
        //localDisplayModel
        DisplayModel localDisplayModel = mapView.getModel().displayModel;
        // The scale bar shares the map's position, dimension and display models, so its scale
        // follows the current map position and zoom.
        MapScaleBarImpl mapScaleBar = new MapScaleBarImpl(mapViewPosition, mapViewDimension, graphicFactory, localDisplayModel);
        mapScaleBar.setVisible(true);
        // BOTH draws a primary and a secondary scale, set below to metric and imperial units
        // respectively.
        DefaultMapScaleBar.ScaleBarMode scaleBarMode = DefaultMapScaleBar.ScaleBarMode.BOTH;
        mapScaleBar.setScaleBarMode(scaleBarMode);

        mapScaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
        mapScaleBar.setSecondaryDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);
        //--setup scalebar view--
        MapScaleBarView mapScaleBarView = (MapScaleBarView) v.findViewById(R.id.mapScaleBarView);
        // The scale bar view is registered as an observer of the map position only on API 11 and
        // later, so it redraws when the map moves or zooms; on older versions it is not updated by
        // map moves.
        mapScaleBarView.setMapScaleBar(mapScaleBar);
        //enable scale change
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) mapViewPosition.addObserver(mapScaleBarView);
        //-------------------------------------------------------------------------------------------------------------------
        //-------------------------------------------------------------------------------------------------------------------
        //-------------------------------------------------------------------------------------------------------------------


        // support for built-in zoom controls (disabled)
        mapView.setBuiltInZoomControls(false);
        // Zoom range 0 to 24 on the controls matches the limits that initializePosition sets on
        // the model just after, which also replaces a 0,0 centre with the default start position.
        mapView.getMapZoomControls().setZoomLevelMin((byte) 0);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 24);

        // initial position of the map view.
        initializePosition(mapView.getModel().mapViewPosition);

        //init the layermanager and the maplayers var
        layerManager = mapView.getLayerManager();
        // Layers obtained here are the same list every later layer change in this class uses
        // through layerManager.
        mapLayers = layerManager.getLayers();

        //init ship layers and shared vessel layers
        shipLayers = new ArrayList<Layer>();
        // The vessel, buoy, ring, circle and meeting lists must exist before createLayers and the
        // loaders run, because the loader callbacks and drop methods iterate them.
        sharedLayers = new ArrayList<>();

        //init buoyMarkers
        buoyMarkers = new ArrayList<SafeMarker>();

        //init rings
        ringLayers = new ArrayList<>();

        //init circles
        circleLayers = new ArrayList<>();

        //init meeting markers
        meetingMarkers = new ArrayList<>();

        // create all layers
        createTileCaches();
        // Caches are created first because createLayers reads tileCaches.get(0) for the renderer
        // and get(1) for the tile store layer.
        createLayers();

        // The touch goes to the map first, so the map has already moved when handleMovements reads
        // the centre; returning true consumes the event.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mapView.onTouchEvent(event);
                handleMovements(event);
                return true;
            }
        });

        // BroadCastReceivers
        getActivity().registerReceiver(mReceiver, new IntentFilter("location_update"));
        // The three receivers are registered with the activity here but unregistered only in
        // onDestroy; each one updates layers owned by this fragment.
        getActivity().registerReceiver(tReceiver, new IntentFilter("tracking_update"));
        getActivity().registerReceiver(aReceiver, new IntentFilter("ais_sim_counted"));

        //inflate and init dynamic view
        initializeDynamicGrid(v);

        //---------------------------------------------------------------------------
        //init callbacks for loaders
        iCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<HashMap<String, String>>>() {
            // InfoLoader results replace the info grid contents and a reset empties it;
            // initializeDynamicGrid has already created infoAdapter above, which these callbacks
            // write to.
            @Override
            public Loader<ArrayList<HashMap<String, String>>> onCreateLoader(int id, Bundle args) {
                return new InfoLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<ArrayList<HashMap<String, String>>> loader, ArrayList<HashMap<String, String>> data) {
                if (loader.getId() == INFOLOADER_ID) {
                    infoAdapter.set(data);
                    infoAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onLoaderReset(Loader<ArrayList<HashMap<String, String>>> loader) {
                infoAdapter.set(new ArrayList<HashMap<String, String>>());
                infoAdapter.notifyDataSetChanged();
            }
        };

        //init callbacks for loaders
        mCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<AisVesselModel>>() {
            // Each AIS load removes every previous vessel layer and then builds hull, course
            // vector, icon and meeting-point layers for each vessel that has a known position.
            @Override
            public Loader<ArrayList<AisVesselModel>> onCreateLoader(int id, Bundle args) {
                return new AisLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<ArrayList<AisVesselModel>> loader, ArrayList<AisVesselModel> data) {
                if (loader.getId() == AISLOADER_ID) {
                    // Old layers go first so vessels that left the data disappear from the map.
                    dropShipMarkers();
                    Iterator<AisVesselModel> iterator = data.iterator();

                    while (iterator.hasNext()) {
                        try {
                            AisVesselModel result = iterator.next();
                            // Vessels without a position are skipped entirely and leave no layer.
                            if (result.latitude != LocationService.LATITUDE_NOT_AVAILABLE && result.longitude != LocationService.LONGITUDE_NOT_AVAILABLE) {
                                int mmsi = result.mmsi;
                                LatLong shipLatLong = new LatLong(result.latitude, result.longitude);
                                Float cog;
                                Double hdg;
                                cog = result.course.floatValue();
                                // Heading defaults to the course over ground when the vessel
                                // reports none; both the hull rotation and the icon rotation use
                                // it.
                                if (result.heading != LocationService.HEADING_NO_DISPONIBLE) {
                                    hdg = Double.parseDouble(Integer.toString(result.heading));
                                } else {
                                    hdg = (double) cog.floatValue();
                                }
                                List<LatLong> boatVertices = new ArrayList<>();
                                //Making up and drawing the shape polygon and add it to layers
                                Paint boatPaintFill = MapUtils.createPaint(Color.parseColor("#80CCCCCC"), 2, Style.FILL);
                                Paint boatPaintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.BLACK), 2, Style.STROKE);
                                SafePolygon boatShape = new SafePolygon(boatPaintFill, boatPaintStroke, AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel);
                                // The hull polygon is drawn only when all four antenna offsets are
                                // present; getBoatVertices takes them in bow, starboard, stern,
                                // port order, which differs from the order the fields are read
                                // here.
                                if (result.to_bow != null && result.to_port != null && result.to_stern != null && result.to_starboard != null) {
                                    double bow = Double.parseDouble(Integer.toString(result.to_bow));
                                    double port = Double.parseDouble(Integer.toString(result.to_port));
                                    double stern = Double.parseDouble(Integer.toString(result.to_stern));
                                    double starboard = Double.parseDouble(Integer.toString(result.to_starboard));
                                    boatVertices = MapUtils.getBoatVertices(shipLatLong, hdg, bow, starboard, stern, port);
                                    for (LatLong vertex : boatVertices) {
                                        boatShape.getLatLongs().add(vertex);
                                    }
                                    shipLayers.add(boatShape);
                                    layerManager.getLayers().add(boatShape);
                                }

                                // The course vector covers the distance run in
                                // vectorSetting_factor minutes: speed in knots * 1852 / 3600 gives
                                // m/s, times factor * 60 s. For 10 kn and factor 6: 5.144 m/s *
                                // 360 s ≈ 1852 m. A missing speed gives a zero-length line.
                                if (((ITripActivity)getActivity()).isTrueMotionEnabled()) {
                                    float scaleFactor = getResources().getDisplayMetrics().density;
                                    int draw_size = (int) (scaleFactor * defPreferencesFacade.getInt("vectorSetting_width", 2));
                                    boatPaintStroke.setStrokeWidth(draw_size);
                                    SafePolyline cogPolyline = new SafePolyline(boatPaintStroke, AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel);
                                    // The factor preference is parsed as an integer; a non-integer
                                    // value throws, and the per-vessel catch below skips that
                                    // vessel.
                                    Double xTime = Double.parseDouble(Integer.toString(Integer.parseInt(defPreferencesFacade.getString("vectorSetting_factor", getActivity().getResources().getString(R.string.vector_factor_default)))));
                                    Double metersPerSecond = (result.speed != null ? result.speed : 0) * 1852 / 60 / 60;
                                    Double geoDistance = xTime * 60 * metersPerSecond;
                                    cogPolyline.getLatLongs().add(shipLatLong);
                                    cogPolyline.getLatLongs().add(MapUtils.getDestinationPoint(shipLatLong, Double.valueOf(cog.floatValue()), geoDistance));
                                    shipLayers.add(cogPolyline);
                                    layerManager.getLayers().add(cogPolyline);
                                }

                                // The label falls back from the vessel name to the MMSI text, then
                                // to a fixed label.
                                String shipName = result.vessel_name;
                                if (shipName == null || shipName.isEmpty()) {
                                    shipName = result.mmsi.toString();
                                }

                                if (shipName == null || shipName.isEmpty()) {
                                    shipName = "AIS Ship";
                                }

                                // AIS vessel icons use the white variant in inverted colours and
                                // the black one otherwise; shared vessels use the opposite
                                // pairing.
                                int id_res = ((ITripActivity)getActivity()).isInvertEnabled() ? R.drawable.vessel_white : R.drawable.vessel_black;
                                // The icon bitmap is rotated to the heading, converted from double
                                // to float, and carries the label text.
                                Bitmap vesselIcon = CustomGraphicFactory.convertToBitmap(getResources().getDrawable(id_res), getActivity(), Float.valueOf((Float.parseFloat(Double.toString(hdg)))), shipName, ((ITripActivity)getActivity()).isInvertEnabled());
                                // A long press on the icon opens the AIS info window for this
                                // MMSI; taps return false, so they are left to other layers.
                                SafeMarker shipMarker = new SafeMarker(shipLatLong, vesselIcon, 0, 0, result.mmsi) {
                                    @Override
                                    public boolean onLongPress(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                                        if (contains(layerXY, tapXY)) {
                                            //infoWindow
                                            ((ITripActivity)getActivity()).createAisWindow(mmsi);
                                            return true;
                                        }
                                        return false;
                                    }
                                    @Override
                                    public boolean onTap(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                                        return false;
                                    }
                                };

                                shipLayers.add(shipMarker);
                                layerManager.getLayers().add(shipMarker);

                                // Starred vessels with a computed meeting point also get a marker
                                // labelled with the ship name in red; type 0 selects the meeting
                                // icon, any other type the overtaking icon.
                                if (result.starred == 1 && result.meetingPoint != null) {
                                    LatLong meetingLatLong = new LatLong(result.meetingPoint.latitude, result.meetingPoint.longitude);
                                    Drawable mPoint;
                                    if (result.meetingPoint.getType() == 0) {
                                        mPoint = getResources().getDrawable(R.drawable.meet_icon);
                                    } else {
                                        mPoint = getResources().getDrawable(R.drawable.overtake_icon);
                                    }
                                    Bitmap markerIcon = CustomGraphicFactory.convertToBitmap(mPoint, getActivity(), shipName, Color.RED, 14);
                                    //Adding marker to the layers
                                    SafeMarker marker = new SafeMarker(result.mmsi, meetingLatLong, markerIcon, 0, 0) {
                                        @Override
                                        public boolean onLongPress(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onTap(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                                            return true;
                                        }
                                    };
                                    shipLayers.add(marker);
                                    layerManager.getLayers().add(marker);
                                }

                                layerManager.redrawLayers();

                                //update info window if present
                                Map<Integer, PopupWindow> shipWindows = ((ITripActivity)getActivity()).getShipWindows();
                                // Every open info window whose key equals this MMSI is refreshed
                                // with the new data, so the popup follows the live vessel.
                                if (shipWindows != null) {
                                    if (shipWindows.size() > 0) {
                                        for (Map.Entry<Integer, PopupWindow> entry : shipWindows.entrySet()) {
                                            if (entry.getValue().isShowing()) {
                                                Integer key = entry.getKey();
                                                if (result.mmsi.equals(key)) {
                                                    ((ITripActivity)getActivity()).refreshAisWindow(result);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Errors are caught per vessel, so one bad record does not stop the
                            // remaining vessels from being drawn.
                            e.printStackTrace();
                        }

                    }
                }
            }

            // A reset removes all AIS vessel layers.
            @Override
            public void onLoaderReset(Loader<ArrayList<AisVesselModel>> loader) {
                dropShipMarkers();
            }
        };
        //---------------------------------------------------------------------
        //---------------------------------------------------------------------
        //---------------------------------------------------------------------
        //shared layers
        sCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<SharedVesselModel>>() {
            // Shared vessels follow the AIS pattern without a hull polygon; the course over ground
            // also serves as heading for the icon rotation.
            @Override
            public Loader<ArrayList<SharedVesselModel>> onCreateLoader(int id, Bundle args) {
                return new SharedLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<ArrayList<SharedVesselModel>> loader, ArrayList<SharedVesselModel> data) {
                if (loader.getId() == SHAREDLOADER_ID) {
                    dropSharedMarkers();
                    Iterator<SharedVesselModel> iterator = data.iterator();

                    while (iterator.hasNext()) {
                        try {
                            SharedVesselModel result = iterator.next();
                            if (result.latitude != LocationService.LATITUDE_NOT_AVAILABLE && result.longitude != LocationService.LONGITUDE_NOT_AVAILABLE) {
                                LatLong shipLatLong = new LatLong(result.latitude, result.longitude);
                                Float cog = result.cog.floatValue();
                                Double hdg = result.cog;

                                Paint linePaint = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.BLACK), 2, Style.STROKE);

                                if (((ITripActivity)getActivity()).isTrueMotionEnabled()) {
                                    float scaleFactor = getResources().getDisplayMetrics().density;
                                    int draw_size = (int) (scaleFactor * defPreferencesFacade.getInt("vectorSetting_width", 2));
                                    linePaint.setStrokeWidth(draw_size);
                                    SafePolyline cogPolyline = new SafePolyline(linePaint, AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel);
                                    Double xTime = Double.parseDouble(Integer.toString(Integer.parseInt(defPreferencesFacade.getString("vectorSetting_factor", getActivity().getResources().getString(R.string.vector_factor_default)))));
                                    Double metersPerSecond = (result.speed != null ? result.speed : 0) * 1852 / 60 / 60;
                                    Double geoDistance = xTime * 60 * metersPerSecond;
                                    cogPolyline.getLatLongs().add(shipLatLong);
                                    cogPolyline.getLatLongs().add(MapUtils.getDestinationPoint(shipLatLong, Double.valueOf(cog.floatValue()), geoDistance));
                                    sharedLayers.add(cogPolyline);
                                    layerManager.getLayers().add(cogPolyline);
                                }

                                String shipName = result.name;
                                if (shipName == null || shipName.isEmpty()) {
                                    shipName = "NoName";
                                }

                                // Shared vessel icons use the black variant in inverted colours
                                // and the white one otherwise, the reverse of AIS vessels.
                                int id_res = ((ITripActivity)getActivity()).isInvertEnabled() ? R.drawable.vessel_black : R.drawable.vessel_white;
                                Bitmap vesselIcon = CustomGraphicFactory.convertToBitmap(getResources().getDrawable(id_res), getActivity(), Float.valueOf((Float.parseFloat(Double.toString(hdg)))), shipName, ((ITripActivity)getActivity()).isInvertEnabled());
                                // Identified by name rather than MMSI; a tap on the icon shows a
                                // 4-second info bubble, and a long press on it is consumed without
                                // further action.
                                SafeMarker shipMarker = new SafeMarker(shipLatLong, vesselIcon, 0, 0, result.name) {
                                    @Override
                                    public boolean onLongPress(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                                        if (contains(layerXY, tapXY)) {
                                            return true;
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onTap(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                                        if (contains(layerXY, tapXY)) {
                                            showBubbleOnSharedVessel(result);
                                            return true;
                                        }
                                        return false;
                                    }
                                };

                                sharedLayers.add(shipMarker);
                                layerManager.getLayers().add(shipMarker);
                                layerManager.redrawLayers();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<ArrayList<SharedVesselModel>> loader) {
                dropSharedMarkers();

            }
        };


        // Loader ids 1, 0 and 3 tie each loader to its callbacks, and each onLoadFinished checks
        // the id before using the data.
        loaderManager = getLoaderManager();
        loaderManager.initLoader(INFOLOADER_ID, null, iCallbacks);
        loaderManager.initLoader(AISLOADER_ID, null, mCallbacks);
        loaderManager.initLoader(SHAREDLOADER_ID, null, sCallbacks);
        //---------------------------------------------------------------------------
        //run tasks  to load tracks and pois in background
        showTracksTask = new ShowTracksTask();
        // Tracks and POIs need no service state, so they start here; routes and the recording
        // track start in onServiceConnected instead.
        showTracksTask.execute();
        showPoisTask = new ShowPoisTask();
        showPoisTask.execute();
        //---------------------------------------------------------------------------

        return v;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    public void showBubbleOnSharedVessel(SharedVesselModel vessel) {
        // Renders a text view to a bitmap and shows it as a temporary marker at the vessel
        // position for 4 seconds.
        TextView tv = new TextView(getActivity());
        MapUtils.setBackground(tv, getActivity().getResources().getDrawable(R.drawable.balloon_green_overlay_unfocused));
        tv.setGravity(Gravity.LEFT);
        tv.setMaxEms(20);
        tv.setTextSize(15);
        tv.setTextColor(Color.BLACK);
        String name = vessel.name;
        // Speed is formatted in the unit chosen in preferences, falling back to the default unit
        // string.
        String measureSystem = defPreferencesFacade.getString("measureUnit", getResources().getString(R.string.pref_measure_unit_default));
        String speed = FormatUtils.formatSpeed(vessel.speed, measureSystem);
        String course = FormatUtils.formatBearing(vessel.cog);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        // The vessel stamp is shown as HH:mm:ss in the device's default time zone.
        String time = df.format(vessel.stamp);
        String DefaultInformation = name.toUpperCase() + "\n" + getActivity().getResources().getString(R.string.info_speed) + ":" + " " + speed + "\n" + getActivity().getResources().getString(R.string.info_course) + ":" + " " + course + "\n" + getActivity().getResources().getString(R.string.info_time) + ":" + " " + time;

        tv.setText(DefaultInformation);
        bubble = MapUtils.viewToBitmap(getActivity(), tv);

        // The bubble's reference count is raised before a marker uses it, and the vertical offset
        // of minus half its height places the bubble above the vessel point rather than centred on
        // it.
        bubble.incrementRefCount();
        final SafeMarker rm = new SafeMarker(new LatLong(vessel.latitude, vessel.longitude), bubble, 0, -bubble.getHeight() / 2);

        layerManager.getLayers().add(rm);

        //REMOVE THE BUBBLE AFTER 4 SEC - 4000 millis
        final Handler handler = new Handler();
        // The handler is created on the calling main thread, so the removal runs there after 4000
        // ms; it removes only this bubble marker, whatever else was added in between.
        final Runnable r = new Runnable() {
            public void run() {
                layerManager.getLayers().remove(rm);
            }
        };
        handler.postDelayed(r, 4000);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    public void freeMemory() {
        // Asks the runtime to run pending finalizers and collect garbage; these calls are
        // requests, and the VM decides whether to act on them.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    public void setAisBarPlayButton(Drawable id) {
        aisPlayImageView.setImageDrawable(id);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    public void setAisPlayTextView(String text) {
        aisBuffTextView.setText(text);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    public void updateAisBarVisibility() {
        // GONE rather than INVISIBLE, so outside AIS simulator mode the pane also gives up its
        // space in the layout.
        if (((ITripActivity)getActivity()).getCurrentGpsMode() == LocationService.GPS_MODE_AISSIM) {
            backPaneLayout.setVisibility(View.VISIBLE);
        } else {
            backPaneLayout.setVisibility(View.GONE);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Create a drawable for the thumb in the xtk bar
    public BitmapDrawable createThumbDrawable(String xtk, int lr) {
        // Builds the cross-track thumb off screen: the number, an "m" unit and an optional arrow
        // in one horizontal row, then snapshots the row into a bitmap. lr is a drawable id, or
        // Integer.MIN_VALUE for no arrow.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);

        TextView tv1 = new TextView(getActivity());
        MapUtils.setBackground(linearLayout, getActivity().getResources().getDrawable(R.drawable.xtk_thumb_background));
        tv1.setGravity(Gravity.CENTER);
        tv1.setMaxEms(20);

        // xtk must be an integer string; values above 99, three digits or more, get a smaller
        // font.
        if (Integer.parseInt(xtk) > 99) {
            tv1.setTextSize(24);
        } else {
            tv1.setTextSize(36);
        }

        tv1.setTextColor(Color.DKGRAY);
        tv1.setText(xtk);

        linearLayout.addView(tv1);

        TextView tv2 = new TextView(getActivity());
        tv2.setGravity(Gravity.CENTER);
        tv2.setMaxEms(20);
        tv2.setTextSize(16);
        tv2.setTextColor(Color.DKGRAY);
        tv2.setText("m");

        linearLayout.addView(tv2);

        if (lr != Integer.MIN_VALUE) {
            ImageView iv = new ImageView(getActivity());
            Drawable iv_draw = getActivity().getResources().getDrawable(lr);
            iv.setImageDrawable(iv_draw);

            linearLayout.addView(iv);
        }

        // The row has never been measured, so getMeasuredWidth() and getMeasuredHeight() return 0
        // and both specs become 0, which is UNSPECIFIED mode; the row then measures to its natural
        // size before layout.
        linearLayout.measure(View.MeasureSpec.getSize(linearLayout.getMeasuredWidth()), View.MeasureSpec.getSize(linearLayout.getMeasuredHeight()));
        linearLayout.layout(0, 0, linearLayout.getMeasuredWidth(), linearLayout.getMeasuredHeight());
        // createBitmap copies the drawing cache, so turning the cache off right after leaves the
        // returned drawable intact.
        linearLayout.setDrawingCacheEnabled(true);
        BitmapDrawable thumbDrawable = new BitmapDrawable(getActivity().getResources(), android.graphics.Bitmap.createBitmap(linearLayout.getDrawingCache()));
        linearLayout.setDrawingCacheEnabled(false);

        return thumbDrawable;
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Update the xtk bar thumb
    private void updateXtkBarThumb() {
        // Maps cross-track error onto the bar as progress = 100 - xtk after clamping xtk to plus
        // or minus 100, so 0 sits at progress 100. For xtk 35 the progress is 65 with the right
        // arrow; for xtk -250 it is clamped to -100, giving progress 200, while the label still
        // shows 250.
        if (mBound && mService.getGoalXtk() != LocationService.XTK_NOT_AVAILABLE) {
            int xtk_int = (int) Math.round(mService.getGoalXtk());
            String xtk_string = Integer.toString(Math.abs((int) Math.round(mService.getGoalXtk())));

            // Clamping keeps progress within 0 to 200 however far off track the vessel is; the
            // text keeps the real magnitude from xtk_string.
            if (Math.abs(xtk_int) > 100) {
                if (xtk_int < 0) {
                    xtk_int = -100;
                } else {
                    xtk_int = 100;
                }
            }
            xtkBar.setProgress(100 - xtk_int);

            // The sign picks the arrow: negative shows xtkleft, positive xtkright, and exactly 0
            // shows no arrow.
            if (xtk_int < 0) {
                xtkBar.setThumb(createThumbDrawable(xtk_string, R.drawable.xtkleft));
            } else if (xtk_int > 0) {
                xtkBar.setThumb(createThumbDrawable(xtk_string, R.drawable.xtkright));
            } else {
                xtkBar.setThumb(createThumbDrawable(xtk_string, Integer.MIN_VALUE));
            }
        } else {
            // Unbound or no cross-track value: the thumb is centred, reads 0 and has no arrow.
            xtkBar.setProgress(100);
            xtkBar.setThumb(createThumbDrawable(Integer.toString(0), Integer.MIN_VALUE));
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    public void updateXtkBarVisibility() {
        // GONE also removes the bar from the layout, not only from view.
        if (((ITripActivity)getActivity()).isXtkBarVisible()) {
            xtkBar.setVisibility(View.VISIBLE);
        } else {
            xtkBar.setVisibility(View.GONE);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Handle toggle for the map tools
    private void toggleMapTools(int toolid) {
        // Every toggle first removes all tool layers and resets the shared readout. Choosing the
        // current tool again turns tools off; choosing another makes it current and shows the
        // readout. Only the length tool is initialised here; the waypoint tool is initialised by
        // its caller through initLengthWptTool.
        clearToolItems();
        wptMeasuring = false;
        lengthToolView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.length_tool));
        shortInfoView.setText("");
        shortInfoView.setVisibility(View.GONE);
        if (currentMapTool == toolid) {
            currentMapTool = NO_MAP_TOOL;
        } else {
            currentMapTool = toolid;
            shortInfoView.setVisibility(View.VISIBLE);
        }

        if (currentMapTool == LENGTH_MAP_TOOL) {
            initLengthTool();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Helper to clear tool layers
    private void clearToolItems() {
        // Removes each tool layer from the map, then empties the list so the next tool starts with
        // none.
        for (Layer l : toolsItems) {
            layerManager.getLayers().remove(l);
        }
        toolsItems.clear();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void initLengthWptTool(Integer routeId, Integer pointId, String name, LatLong latLong) {
        // Stores the route and starting waypoint ids in lengthWptArr[0] and [1], marks a
        // measurement as in progress, and draws a waypoint icon plus a dashed line starting at
        // this waypoint; endLengthWptTool adds the rest of the line.
        lengthWptArr[0] = routeId;
        lengthWptArr[1] = pointId;
        wptMeasuring = true;
        int d = ((ITripActivity)getActivity()).isInvertEnabled() ? R.drawable.waypoint_white : R.drawable.waypoint_black;
        Bitmap bmp = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(d));
        SafeMarker stm = new SafeMarker(latLong, bmp, 0, 0);
        toolsItems.add(stm);
        layerManager.getLayers().add(stm);
        org.mapsforge.core.graphics.Color color = ((ITripActivity)getActivity()).isInvertEnabled() ? org.mapsforge.core.graphics.Color.WHITE : org.mapsforge.core.graphics.Color.BLACK;
        float scaleFactor = getResources().getDisplayMetrics().density;
        int scaledWidth = (int) (scaleFactor * 5);
        Paint paint = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(color), scaledWidth, Style.STROKE);
        // Dashes of 10 on and 10 off, on a 5 dp stroke scaled by screen density.
        paint.setDashPathEffect(new float[]{10, 10});
        lengthToolWay = new org.mapsforge.map.layer.overlay.Polyline(paint, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(lengthToolWay);
        mapView.getLayerManager().getLayers().add(lengthToolWay);
        lengthToolWay.getLatLongs().addAll(Arrays.asList(latLong));
        // The readout shows the start name followed by an arrow; the end name and distances are
        // appended when the measurement finishes.
        shortInfoView.setText(name + " --> ");
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void endLengthWptTool(Integer routeId, Integer pointId, String name, LatLong latLong) {
        // A tap on a waypoint of another route is ignored and the measurement stays open. For the
        // same route, the end id goes into lengthWptArr[2], the service computes the along-route
        // distance, and the polyline is extended through the route points in between.
        if (lengthWptArr[0].equals(routeId)) {
            lengthWptArr[2] = pointId;
            if (mBound) {
                // The number shown comes from the service for these three ids; the polyline drawn
                // below is only its picture.
                double distance = mService.calcRouteSegmentDistance(lengthWptArr[0], lengthWptArr[1], lengthWptArr[2]);
                int d = ((ITripActivity)getActivity()).isInvertEnabled() ? R.drawable.waypoint_white : R.drawable.waypoint_black;
                Bitmap bmp = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(d));
                SafeMarker stm = new SafeMarker(latLong, bmp, 0, 0);
                toolsItems.add(stm);
                layerManager.getLayers().add(stm);
                Cursor c;
                // Route points are read ascending by id when the end id is higher and descending
                // otherwise, so the walk always runs from start to end.
                if (lengthWptArr[1] < lengthWptArr[2]) {
                    c = getActivity().getContentResolver().query(IbcProvider.ROUTEPOINT_URI, new String[]{"_id", "name", "latitude", "longitude", "route_id"}, "route_id = ?", new String[]{routeId.toString()}, "_id");
                } else {
                    c = getActivity().getContentResolver().query(IbcProvider.ROUTEPOINT_URI, new String[]{"_id", "name", "latitude", "longitude", "route_id"}, "route_id = ?", new String[]{routeId.toString()}, "_id DESC");
                }
                if (c != null) {
                    c.moveToFirst();
                    boolean usePoint = false;
                    while (!c.isAfterLast()) {
                        Integer id = c.getInt(c.getColumnIndexOrThrow("_id"));
                        double latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                        double longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));

                        if (usePoint) {
                            lengthToolWay.getLatLongs().add(new LatLong(latitude, longitude));
                        }

                        if (id.equals(lengthWptArr[1]) || id.equals(lengthWptArr[2])) {
                            usePoint = !usePoint;
                        }
                        c.moveToNext();
                    }
                    c.close();
                }
                // The distance is appended twice, formatted once with the "KM" unit and once with
                // "KN".
                shortInfoView.setText(shortInfoView.getText().toString() + name + " = " + FormatUtils.formatDistance(distance, "KM") + " | " + FormatUtils.formatDistance(distance, "KN"));
                // Finished: with wptMeasuring false, the next touch-down clears the measurement
                // layers.
                wptMeasuring = false;
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    void initLengthTool() {
        // Starts measuring distance and bearing from the current map centre: a two-point polyline
        // whose last point follows the centre, a dashed circle whose radius is the distance, a
        // crosshair fixed at the start and a dot at the moving end. All layers go into toolsItems
        // so clearToolItems can remove them.
        lengthToolView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.length_tool_act));
        shortInfoView.setText("0.0m");
        org.mapsforge.core.graphics.Color color = ((ITripActivity)getActivity()).isInvertEnabled() ? org.mapsforge.core.graphics.Color.WHITE : org.mapsforge.core.graphics.Color.BLACK;
        float scaleFactor = getResources().getDisplayMetrics().density;
        int scaledWidth = (int) (scaleFactor * 1);
        Paint strokePaint = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(color), scaledWidth, Style.STROKE);
        Paint strokeDashPaint = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(color), scaledWidth, Style.STROKE);
        strokeDashPaint.setDashPathEffect(new float[]{10, 10});
        lengthToolWay = new Polyline(strokePaint, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(lengthToolWay);
        layerManager.getLayers().add(lengthToolWay);
        LatLong center = mapView.getModel().mapViewPosition.getCenter();
        // Two copies of the centre: index 0 is the fixed start and the last index is replaced on
        // each map move.
        lengthToolWay.getLatLongs().addAll(Arrays.asList(center, center));
        // Radius 0 with no fill paint, only the dashed stroke.
        lengthToolCircle = new org.mapsforge.map.layer.overlay.Circle(mapView.getModel().mapViewPosition.getCenter(), (float) 0, null, strokeDashPaint);
        toolsItems.add(lengthToolCircle);
        layerManager.getLayers().add(lengthToolCircle);
        int d = ((ITripActivity)getActivity()).isInvertEnabled() ? R.drawable.crosshair_inv : R.drawable.crosshair;
        Bitmap bmp = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(d));
        SafeMarker stm = new SafeMarker(mapView.getModel().mapViewPosition.getCenter(), bmp, 0, 0);
        toolsItems.add(stm);
        layerManager.getLayers().add(stm);
        d = ((ITripActivity)getActivity()).isInvertEnabled() ? R.drawable.dotwhite : R.drawable.dot;
        bmp = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(d));
        lengthToolEndMarker = new SafeMarker(mapView.getModel().mapViewPosition.getCenter(), bmp, 0, 0);
        toolsItems.add(lengthToolEndMarker);
        layerManager.getLayers().add(lengthToolEndMarker);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Handle map touch movements for snapping and the length tool
    private void handleMovements(MotionEvent event) {
        // Runs after the map has processed the touch. On touch-down it clears a finished waypoint
        // measurement and records the starting centre; on each move it stops snap-to-location once
        // the centre changes and updates the length tool to the new centre.
        try {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                //deactivating waypoint length measure when the second tap is selected ONLY
                if (currentMapTool == WPT_LENGTH_MAP_TOOL && !wptMeasuring) {
                    shortInfoView.setVisibility(View.GONE);
                    clearToolItems();
                    currentMapTool = NO_MAP_TOOL;
                }
                // Zoom level and centre at touch start; the centre is compared on each move to
                // detect a pan.
                lastZoomLevel = Integer.parseInt(Byte.toString(mapView.getModel().mapViewPosition.getZoomLevel()));
                lastMapCenter = mapView.getModel().mapViewPosition.getCenter();
            }
            if (action == MotionEvent.ACTION_MOVE) {
                LatLong currentCenter = mapView.getModel().mapViewPosition.getCenter();
                // Comparing with the previous centre means a touch that does not pan the map, such
                // as a plain tap, leaves snapping on.
                if (!currentCenter.equals(lastMapCenter)) {
                    disableSnapToLocation(true);
                }
                // Length tool update: replace the end point with the centre, move the end dot,
                // then measure start to end. The distance sets the circle radius and is shown in
                // the user's unit with the bearing as "distance | bearing".
                if (currentMapTool == LENGTH_MAP_TOOL) {
                    lengthToolWay.getLatLongs().remove(lengthToolWay.getLatLongs().size() - 1);
                    lengthToolWay.getLatLongs().add(mapView.getModel().mapViewPosition.getCenter());
                    lengthToolEndMarker.setLatLong(mapView.getModel().mapViewPosition.getCenter());
                    LatLong start = lengthToolWay.getLatLongs().get(0);
                    LatLong end = lengthToolWay.getLatLongs().get(lengthToolWay.getLatLongs().size() - 1);
                    double distance = MapUtils.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude);
                    lengthToolCircle.setRadius((float) distance);
                    String measureSystem = defPreferencesFacade.getString("measureUnit", getResources().getString(R.string.pref_measure_unit_default));
                    String showedDistance = FormatUtils.formatDistance(distance, measureSystem);
                    String showedBearing = FormatUtils.formatBearing(MapUtils.bearingBetween(start.latitude, start.longitude, end.latitude, end.longitude));
                    shortInfoView.setText(showedDistance + " | " + showedBearing);
                }
                // Stored after each move so the next move compares against the latest centre.
                lastMapCenter = mapView.getModel().mapViewPosition.getCenter();
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException thrown anywhere in this handling is printed, and the
            // rest of that event's handling is skipped.
            e.printStackTrace();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        // Re-applies settings that may have changed while paused: the info grid layout, the
        // rotation mode used by snapToMe and map rotation, and the crosshair icon. In inverted
        // mode, a night colour that differs from the one read at view creation triggers the
        // activity's refresh callback.
        super.onResume();
        cleanInfoBoxes();
        currentRotationMode = defPreferencesFacade.getString("rotationMode", getString(R.string.pref_rotation_default));
        if (((ITripActivity)getActivity()).isInvertEnabled()) {
            crossView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.crosshair_inv));
            String nightModeColor = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));
            if (currentNightMode.equals(nightModeColor)) {
                getResources().getString(R.string.app_name_key).equals("itrip");
            } else {
                if (mapFragmentCallback != null) {
                    mapFragmentCallback.onMapFragmentRefresh();
                }
            }
        } else {
            getResources().getString(R.string.app_name_key).equals("itrip");
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Set up and populate the dynamic grid
    private void initializeDynamicGrid(View view) {
        infoGrid = (DynamicGridView) view.findViewById(R.id.dynamic_grid);
        // The adapter starts empty and InfoLoader fills it once its data arrives.
        infoAdapter = new DynamicInfoAdapter(getActivity(), new ArrayList<HashMap<String, String>>(), 8);
        infoGrid.setAdapter(infoAdapter);

        infoGrid.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
            }
        });

        infoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press puts the grid into edit mode at that item and opens the contextual
                // action bar once; while a mode is already open the press returns false. Ending
                // the mode saves the new order.
                infoGrid.startEditMode(position);
                if (mActionMode != null) {
                    return false;
                }
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                view.setSelected(true);
                return true;
            }
        });

        infoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap shows the item's text form in a toast.
                String itemText = parent.getAdapter().getItem(position).toString();
                Toast.makeText(getActivity(), itemText, Toast.LENGTH_SHORT).show();
            }
        });
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        // Ending the action mode triggers onDestroyActionMode, which stops grid editing and saves
        // the box order before the fragment leaves the screen.
        super.onPause();
        if (mActionMode != null) {
            mActionMode.finish();
        }
        //this is for map view
        mapView.getModel().save(preferencesFacade);
        // The model writes into the facade first; save() then persists it, and onCreateView reads
        // it back through init.
        preferencesFacade.save();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Sets the map view to the initial zoom level and position.
     *
     * @param mapViewPosition the {@code MapViewPosition} to initialize.
     */
    protected MapViewPosition initializePosition(MapViewPosition mapViewPosition) {
        // Treats an exact 0,0 centre as no stored position and replaces it with
        // getInitialPosition; zoom limits are set to 0 to 24 on every call.
        if (mapViewPosition.getCenter().equals(new LatLong(0, 0))) {
            mapViewPosition.setMapPosition(getInitialPosition());
        }
        mapViewPosition.setZoomLevelMax((byte) 24);
        mapViewPosition.setZoomLevelMin((byte) 0);

        return mapViewPosition;
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * The center point and zoom level which is used if no other center point has been stored or explicitly set.
     *
     * @return the default start position for the {@code MapView}.
     */
    protected MapPosition getDefaultInitialPosition() {
        LatLong mapCenter;
        if (mBound) {
            mapCenter = new LatLong(mService.getLatitude(), mService.getLongitude());
            return new MapPosition(mapCenter, (byte) 16);
        } else {
            mapCenter = new LatLong(0, 0);
            return new MapPosition(mapCenter, (byte) 12);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * The center point and zoom level which is used if no other center point has been
     * stored or explicitly set.
     *
     * @return the default start position for the {@code MapView}.
     */
    protected MapPosition getInitialPosition() {
        // buenos aires
        LatLong mapCenter = new LatLong(-34.606, -58.288);
        // Zoom 12 together with the fixed centre above.
        return new MapPosition(mapCenter, (byte) 12);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Tears down what onCreate and onCreateView set up: unbinds the service, unregisters the
        // three receivers, destroys the info and AIS loaders, removes and destroys the layers,
        // destroys the tile caches, then releases the map view and the graphic factory's resource
        // caches. It relies on onCreateView having run, since receivers and loaderManager are set
        // there.
        super.onDestroy();

        //unbinding int background the context is lost
        getActivity().unbindService(mConnection);

        // need to unregister receiver in fragment handler otherwise you'll get leaked
        // receiver warnings in the debug log
        getActivity().unregisterReceiver(mReceiver);
        getActivity().unregisterReceiver(tReceiver);
        getActivity().unregisterReceiver(aReceiver);

        loaderManager.destroyLoader(INFOLOADER_ID);
        loaderManager.destroyLoader(AISLOADER_ID);

        destroyLayers();

        // clear the tile caches
        destroyTileCaches();

        mapView.destroyAll();
        AndroidGraphicFactory.clearResourceMemoryCache();
        AndroidGraphicFactory.clearResourceFileCache();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    protected void destroyLayers() {
        // Removes each layer still in the list and calls its onDestroy so the layer can release
        // its resources.
        for (Layer l : layerManager.getLayers()) {
            if (layerManager.getLayers().indexOf(l) != -1) {
                layerManager.getLayers().remove(l);
                l.onDestroy();
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    protected void destroyTileCaches() {
        // Destroys each cache and empties the list, which createTileCaches needs because it
        // inserts at indices 0 and 1.
        for (TileCache tileCache : tileCaches) {
            tileCache.destroy();
        }
        tileCaches.clear();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    protected XmlRenderTheme getRenderTheme() {
        XmlRenderTheme renderTheme = null;
        try {
            renderTheme = new AssetsRenderTheme(getActivity(), "", "renderthemes/rendertheme-v4.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return renderTheme;
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //load a custom gis theme for nautic maps
    protected XmlRenderTheme getNauticRenderTheme() {
        XmlRenderTheme renderTheme = null;
        try {
            renderTheme = new AssetsRenderTheme(getActivity(), "", "renderthemes/nautictheme.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return renderTheme;
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //load the app theme for the current color mode and screen density
    protected XmlRenderTheme getFullRenderTheme() {
        // Picks a render theme asset as "renderthemes/<key>_<mode>_theme_<sd|hd>.xml". Mode is
        // "day" unless inverted colours are on, then the night colour preference. Density 1.0 or
        // less picks sd, above 1.0 hd; key itrip, day mode and density 2.0 give
        // renderthemes/itrip_day_theme_hd.xml. Any failure returns null.
        XmlRenderTheme renderTheme = null;
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        String colorMode = "day";
        if (((ITripActivity)getActivity()).isInvertEnabled()) {
            colorMode = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));
        }
        try {
            if (getResources().getString(R.string.app_name_key).equals("itrip")) {
                if (metrics.density <= 1.0) {
                    renderTheme = new AssetsRenderTheme(getActivity(), "", "renderthemes/" + getActivity().getResources().getString(R.string.app_name_key) + "_" + colorMode + "_theme_sd.xml");
                } else if (metrics.density > 1.0) {
                    renderTheme = new AssetsRenderTheme(getActivity(), "", "renderthemes/" + getActivity().getResources().getString(R.string.app_name_key) + "_" + colorMode + "_theme_hd.xml");
                } else {
                    renderTheme = new AssetsRenderTheme(getActivity(), "", "renderthemes/" + getActivity().getResources().getString(R.string.app_name_key) + "_" + colorMode + "_theme_sd.xml");
                }
            } else {
                if (metrics.density <= 1.0) {
                    renderTheme = new AssetsRenderTheme(getActivity(), "", "renderthemes/" + getActivity().getResources().getString(R.string.app_name_key) + "_" + colorMode + "_theme_sd.xml");
                } else if (metrics.density > 1.0) {
                    renderTheme = new AssetsRenderTheme(getActivity(), "", "renderthemes/" + getActivity().getResources().getString(R.string.app_name_key) + "_" + colorMode + "_theme_hd.xml");
                } else {
                    renderTheme = new AssetsRenderTheme(getActivity(), "", "renderthemes/" + getActivity().getResources().getString(R.string.app_name_key) + "_" + colorMode + "_theme_sd.xml");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return renderTheme;
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    // switch render theme
    public void switchRenderTheme() {
        // Purges render cache 0 first so tiles drawn with the old theme are not reused, then
        // installs the theme for the current colour mode and redraws. Cache 1, which holds
        // external tiles, is left alone.
        this.tileCaches.get(0).purge();
        this.tileRendererLayer.setXmlRenderTheme(getFullRenderTheme());
        layerManager.redrawLayers();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    protected MapDataStore getMapFile() {
        return new MapFile(new File(Constants.NAUTIC_FOLDER, "world.map"));
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Build the map data store from the selected map files and create the map layers
    protected void createLayers() {
        //getting all the selected map files
        multiMapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
        // Collects map data from two sources into one store that returns data from all of them,
        // then stacks the base layers (renderer, then tile store) and the overlays. The provider
        // query returns the maps marked as showing.
        Cursor c = getActivity().getContentResolver().query(IbcProvider.MAP_URI, new String[]{"_id", "name", "size"}, "showing = ?", new String[]{"1"}, null);

        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                File selectedMapFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), c.getString(c.getColumnIndexOrThrow("name")));
                //test if file exist
                if (selectedMapFile.exists() && !selectedMapFile.getName().equals("world.map") && !selectedMapFile.getName().equals("world-lowres-0-7.map")) {
                    // Downloaded files count only when they exist, are not one of the two world
                    // files, and have the length stored in the provider, so a file whose size
                    // differs is skipped; a MapFileException also skips the file.
                    boolean valid = true;
                    try {
                        if (selectedMapFile.length() != c.getLong(c.getColumnIndexOrThrow("size"))) {
                            valid = false;
                        }
                        if (valid) {
                            multiMapDataStore.addMapDataStore(new MapFile(selectedMapFile), false, false);
                        }
                    } catch (MapFileException mfe) {
                        mfe.printStackTrace();
                    }

                }
                c.moveToNext();
            }
            c.close();
        }

        // Every .map file in the internal Nautic folder is added too; only world.map passes true
        // for the start zoom and start position flags, the others pass false. The extension is the
        // text after the last dot, or the whole name when there is none.
        File nauticDir = new File(getActivity().getFilesDir() + "/Nautic");
        for (File f : nauticDir.listFiles()) {
            String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1);
            if (ext.equals("map")) {
                if (f.getName().equals("world.map")) {
                    multiMapDataStore.addMapDataStore(new MapFile(f), true, true);
                } else {
                    multiMapDataStore.addMapDataStore(new MapFile(f), false, false);
                }
            }
        }

        // tile renderer layer
        tileRendererLayer = new TileRendererLayer(tileCaches.get(0), multiMapDataStore, mapView.getModel().mapViewPosition,
                false, true, true, AndroidGraphicFactory.INSTANCE) {
            // The renderer draws from render cache 0; any long press on the map becomes a map-data
            // query, and returning true marks the press as handled.
            @Override
            public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                MapFragment.this.onLongPress(tapLatLong);
                return true;
            }
        };

        // The theme depends on colour mode and density; switchRenderTheme swaps it later without
        // rebuilding the layer.
        tileRendererLayer.setXmlRenderTheme(getFullRenderTheme());

        layerManager.getLayers().add(tileRendererLayer);

        // cache-only layer
        Layer tileStoreLayer = new TileStoreLayer(tileCaches.get(1), mapView.getModel().mapViewPosition,
                AndroidGraphicFactory.INSTANCE, true);

        // The tile store layer shows pre-made tiles from cache 1 above the rendered map, with true
        // passed as its transparency flag; the overlays are added after it so they draw on top of
        // both base layers.
        layerManager.getLayers().add(tileStoreLayer);
        // Add Overlay Layers
        addOverlayLayers();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //The overlay layers must be globally available for enabling change trace on the fly
    protected void addOverlayLayers() {
        //ROUTING OVERLAY LINE
        Paint polylinePaintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.BLACK), 2, Style.STROKE);
        // Creates the overlays updated on each location broadcast, removing any previous instance
        // first so repeated calls do not duplicate them. Add order is draw order, from the routing
        // line at the bottom through focus marker, own hull, own marker, motion line, motion dot
        // and heading line to the hidden box line on top. The routing line is dashed 10 on, 10
        // off.
        polylinePaintStroke.setDashPathEffect(new float[]{10, 10});
        if (routingLine != null) {
            if (layerManager.getLayers().indexOf(routingLine) != -1) {
                layerManager.getLayers().remove(routingLine);
                routingLine = null;
            }
        }
        routingLine = new Polyline(polylinePaintStroke, AndroidGraphicFactory.INSTANCE);
        layerManager.getLayers().add(routingLine);

        //FOCUS MARKER
        if (focusMarker != null) {
            if (layerManager.getLayers().indexOf(focusMarker) != -1) {
                layerManager.getLayers().remove(focusMarker);
                focusMarker = null;
            }
        }

        Bitmap fBitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.focuspoint));
        //----------------------------------------------------------------------------------------------
        //create the Focus marker without a position
        focusMarker = new SafeMarker(null, fBitmap, 0, 0);
        layerManager.getLayers().add(focusMarker);
        //----------------------------------------------------------------------------------------------

        //SHIP SHAPE OVERLAY
        if (selfShape != null) {
            if (layerManager.getLayers().indexOf(selfShape) != -1) {
                layerManager.getLayers().remove(selfShape);
                selfShape = null;
            }
        }
        Paint boatPaintFill = MapUtils.createPaint(Color.parseColor("#80CCCCCC"), 2, Style.FILL);
        Paint boatPaintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.BLACK), 2, Style.STROKE);
        selfShape = new Polygon(boatPaintFill, boatPaintStroke, AndroidGraphicFactory.INSTANCE);
        layerManager.getLayers().add(selfShape);

        //POINTER OR SHIP MARKER
        if (selfMarker != null) {
            if (layerManager.getLayers().indexOf(selfMarker) != -1) {
                layerManager.getLayers().remove(selfMarker);
                selfMarker = null;
            }
        }
        int d = ((ITripActivity)getActivity()).isInvertEnabled() ? R.drawable.gps_pointer_white : R.drawable.gps_pointer;
        Bitmap bmp = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(d));
        //create the self marker with bitmap pointing to bearing 0 (up)
        selfMarker = new RotatingMarker(null, bmp, 0, 0, 0);
        layerManager.getLayers().add(selfMarker);

        //SELF MOTION LINES
        Paint polylinePaint = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.BLACK), 2, Style.STROKE);

        if (selfMotionLine != null) {
            if (layerManager.getLayers().indexOf(selfMotionLine) != -1) {
                layerManager.getLayers().remove(selfMotionLine);
                selfMotionLine = null;
            }
        }
        // The motion, heading and box lines start with one shared black paint; the location
        // receiver gives the motion and heading lines their own paints.
        selfMotionLine = new Polyline(polylinePaint, AndroidGraphicFactory.INSTANCE);
        layerManager.getLayers().add(selfMotionLine);

        //SELF MOTION POINT
        if (selfMotionPoint != null) {
            if (layerManager.getLayers().indexOf(selfMotionPoint) != -1) {
                layerManager.getLayers().remove(selfMotionPoint);
                selfMotionPoint = null;
            }
        }
        int dot = ((ITripActivity)getActivity()).isInvertEnabled() ? R.drawable.dotwhite : R.drawable.dot;
        Bitmap point = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(dot));
        //create the self motion point
        selfMotionPoint = new SafeMarker(null, point, 0, 0);
        layerManager.getLayers().add(selfMotionPoint);

        //SELF HEADING LINES
        if (selfHeadingLine != null) {
            if (layerManager.getLayers().indexOf(selfHeadingLine) != -1) {
                layerManager.getLayers().remove(selfHeadingLine);
                selfHeadingLine = null;
            }
        }
        selfHeadingLine = new Polyline(polylinePaint, AndroidGraphicFactory.INSTANCE);
        layerManager.getLayers().add(selfHeadingLine);

        //Line to draw the info box
        if (boxLine != null) {
            if (layerManager.getLayers().indexOf(boxLine) != -1) {
                layerManager.getLayers().remove(boxLine);
                boxLine = null;
            }
        }
        boxLine = new Polyline(polylinePaint, AndroidGraphicFactory.INSTANCE);
        boxLine.setVisible(false);
        layerManager.getLayers().add(boxLine);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //query whole layered maps and display in info window
    private void onLongPress(LatLong tapLatLong) {
        // The lookup reads map files, so it runs in a background task.
        new QueryMapFileTask().execute(tapLatLong);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Snap the map to the given aiss ship
    public void snapToAisShip(Integer id) {
        // Unbound: the id is kept for onServiceConnected. Bound: the map is centred on the vessel
        // from the service's AIS map when it has a position, turning snap-to-location off first so
        // the next fix does not pull the map back. An id missing from that map leaves ship null;
        // the resulting exception is caught and printed and the map is unchanged.
        try {
            if (mBound) {
                AisVesselModel ship = mService.getAisMap().get(id);
                if (ship.latitude != LocationService.LATITUDE_NOT_AVAILABLE && ship.longitude != LocationService.LONGITUDE_NOT_AVAILABLE) {
                    disableSnapToLocation(true);
                    setMapCenter(new LatLong(ship.latitude, ship.longitude));
                }
            } else {
                pendingSnapMmsi = id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void dropShipMarkers() {
        // Removes every AIS layer from the map and starts a fresh list.
        for (Layer l : shipLayers) {
            layerManager.getLayers().remove(l);
        }
        shipLayers.clear();
        shipLayers = null;
        shipLayers = new ArrayList<Layer>();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void dropSharedMarkers() {
        for (Layer l : sharedLayers) {
            layerManager.getLayers().remove(l);
        }
        sharedLayers.clear();
        sharedLayers = null;
        sharedLayers = new ArrayList<Layer>();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    protected void createTileCaches() {
        // Makes sure the tile store folder exists, then builds the two caches at fixed indices: 0
        // renders map files with a cache keyed by getPersistableId, 1 reads external tiles through
        // memory plus the on-disk TileStore. createLayers and switchRenderTheme depend on this
        // index order.
        File tileStoresDir = new File(Constants.TILESTORES_FOLDER);
        tileStoresDir.mkdirs();
        this.tileCaches.add(0, AndroidUtil.createTileCache(getActivity(), getPersistableId(),
                mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor()));
        // create the second cache for external sources
        TileStore tileStore;
        // The base map setting picks the tile file extension, .png when isPNGBaseMap() is true and
        // .jpg otherwise.
        if (!((ITripActivity)getActivity()).isPNGBaseMap()) {
            tileStore = new TileStore(new File(Constants.TILESTORES_FOLDER), ".jpg", AndroidGraphicFactory.INSTANCE);
        } else {
            tileStore = new TileStore(new File(Constants.TILESTORES_FOLDER), ".png", AndroidGraphicFactory.INSTANCE);
        }
        // The memory level is sized by AndroidUtil from the tile size and overdraw factor set in
        // onCreateView.
        InMemoryTileCache inMemoryTileCache = new InMemoryTileCache(AndroidUtil.getMinimumCacheSize(getActivity(), mapView.getModel().displayModel.getTileSize(), mapView.getModel().frameBufferModel.getOverdrawFactor(), 1f));
        TwoLevelTileCache extTileCache = new TwoLevelTileCache(inMemoryTileCache, tileStore);
        this.tileCaches.add(1, extTileCache);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    protected String getPersistableId() {
        // Activity class name; it is also the name of the preferences file holding the map model,
        // so both are per activity type.
        return getActivity().getClass().getSimpleName();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Hide the focuspoint
    public void hideFocusMarker() {
        // Acts only on a marker that is currently in the layer list; showing and hiding the focus
        // marker and the routing line all follow this pattern.
        if (focusMarker != null) {
            if (layerManager.getLayers().indexOf(focusMarker) != -1) {
                if (focusMarker.isVisible()) {
                    focusMarker.setVisible(false);
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //show the focuspoint (if not visible)
    public void showFocusMarker() {
        if (focusMarker != null) {
            if (layerManager.getLayers().indexOf(focusMarker) != -1) {
                if (!focusMarker.isVisible()) {
                    focusMarker.setVisible(true);
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //hide the routing line
    public void hideRoutingLine() {
        if (routingLine != null) {
            if (layerManager.getLayers().indexOf(routingLine) != -1) {
                if (routingLine.isVisible()) {
                    routingLine.setVisible(false);
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //show the routing line
    public void showRoutingLine() {
        if (routingLine != null) {
            if (layerManager.getLayers().indexOf(routingLine) != -1) {
                if (!routingLine.isVisible()) {
                    routingLine.setVisible(true);
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void dropRingLayers() {
        for (Layer l : ringLayers) {
            layerManager.getLayers().remove(l);
        }
        ringLayers.clear();
        ringLayers = null;
        ringLayers = new ArrayList<Layer>();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    public void dropCircleLayers() {
        for (Layer l : circleLayers) {
            layerManager.getLayers().remove(l);
        }
        circleLayers.clear();
        circleLayers = null;
        circleLayers = new ArrayList<Layer>();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    public void drawCircleLayers(LatLong vessel) {
        // Replaces the previous set with five circles around the given point, radii 100, 200, 300,
        // 400 and 500 metres, stroked 1 dp in white when inverted and black otherwise.
        dropCircleLayers();
        Paint ringPaint = AndroidGraphicFactory.INSTANCE.createPaint();
        if (((ITripActivity)getActivity()).isInvertEnabled()) {
            ringPaint.setColor(org.mapsforge.core.graphics.Color.WHITE);
        } else {
            ringPaint.setColor(org.mapsforge.core.graphics.Color.BLACK);
        }
        float scaleFactor = getResources().getDisplayMetrics().density;
        ringPaint.setStrokeWidth(scaleFactor * 1.0f);
        ringPaint.setStyle(Style.STROKE);
        for (int i = 1; i <= 5; i++) {
            Circle circle = new Circle(vessel, 100 * i, null, ringPaint);
            circleLayers.add(circle);
            // Each circle is inserted at the self marker's current index, pushing the marker up,
            // so all circles lie below it in radius order 100 to 500 upward.
            int f = layerManager.getLayers().indexOf(selfMarker);
            layerManager.getLayers().add(f, circle);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //rotate the map view to the given heading
    public void rotateMapView(float angle) {
        // Only the north-fixed layout has a RotateView; elsewhere rotation requests are ignored.
        // postInvalidate schedules a redraw and may be called from any thread.
        if (rotateView != null) {
            rotateView.setHeading(angle);
            rotateView.postInvalidate();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    public void setMapCenter(LatLong position) {
        mapView.getModel().mapViewPosition.setCenter(position);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Context Bar
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.info_boxes_menu_context, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(getActivity().getResources().getString(R.string.menu_done));
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode; stores the info boxes order
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the reference lets the next long press open a new mode. The saved order is
            // a JSON array of the first key of each item map, written under the key cleanInfoBoxes
            // reads; commit writes synchronously.
            mActionMode = null;
            if (infoGrid.isEditMode()) {
                infoGrid.stopEditMode();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                Iterator<Object> itr = infoAdapter.getItems().iterator();
                JSONArray names = new JSONArray();
                while (itr.hasNext()) {
                    HashMap<String, String> nextKeyValue = (HashMap<String, String>) itr.next();
                    Iterator<Map.Entry<String, String>> nextKeyValueIterator = nextKeyValue.entrySet().iterator();
                    Map.Entry<String, String> keyValue = nextKeyValueIterator.next();
                    names.put(keyValue.getKey());
                }
                editor.putString("informacion_set", names.toString());
                editor.commit();
            }
        }
    };
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Resize the info boxes to fit the right amount for each screen
    private void cleanInfoBoxes() {
        //adjust the columns count to fit the screen
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Fits the info grid to the screen: width in dp = widthPixels / density, then a column
        // count from the text size preference and width bands up to 360, 600, 800 and 1024 dp. A
        // 1080 px screen at density 2.625 is about 411 dp, which with size 32 gives 4 columns.
        // Sizes other than 24, 32 or 48 keep 10 columns.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Text size defaults to 32 when the preference was never written.
        Integer textSize = prefs.getInt("informacion_size", 32);
        String gridStringPrefs = prefs.getString("informacion_set", "[\"position\", \"time\", \"speed\", \"course\", \"wptnext\", \"xtk\"]"); //Default preference if no string was configured, avoiding nullPointerException
        Integer columnCount = 10, rowCount;
        if (textSize.equals(24)) {
            columnCount = 10;
            rowCount = 12;
            if (dpWidth <= 360) {
                columnCount = 4;
            } else {
                if (dpWidth <= 600) {
                    columnCount = 6;
                } else {
                    if (dpWidth <= 800) {
                        columnCount = 8;
                    } else {
                        if (dpWidth <= 1024) {
                            columnCount = 10;
                        } else {
                            columnCount = 12;
                        }
                    }
                }
            }
        } else if (textSize.equals(32)) {
            columnCount = 8;
            rowCount = 10;
            if (dpWidth <= 360) {
                columnCount = 3;
            } else {
                if (dpWidth <= 600) {
                    columnCount = 4;
                } else {
                    if (dpWidth <= 800) {
                        columnCount = 6;
                    } else {
                        if (dpWidth <= 1024) {
                            columnCount = 8;
                        } else {
                            columnCount = 10;
                        }
                    }
                }
            }
        } else if (textSize.equals(48)) {
            columnCount = 6;
            rowCount = 8;
            if (dpWidth <= 360) {
                columnCount = 2;
            } else {
                if (dpWidth <= 600) {
                    columnCount = 3;
                } else {
                    if (dpWidth <= 800) {
                        columnCount = 4;
                    } else {
                        if (dpWidth <= 1024) {
                            columnCount = 6;
                        } else {
                            columnCount = 8;
                        }
                    }
                }
            }
        }
        // Grid and adapter get the same column count, then the infoChangeSignal broadcast asks its
        // receivers to refresh the boxes.
        infoGrid.setNumColumns(columnCount);
        infoAdapter.setColumnCount(columnCount);
        infoAdapter.setTextSize(textSize);
        Intent intent = new Intent();
        intent.setAction("infoChangeSignal");
        getActivity().sendBroadcast(intent);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Cleans and initialize all map layers
    public void refreshMapLayers() {
        // Full rebuild in dependency order: layers are destroyed before the caches they draw from,
        // and caches are recreated before the layers that need them. Only the base layers and
        // overlays come back; route, track, POI, vessel and tool layers are not re-added by this
        // call.
        destroyLayers();
        destroyTileCaches();
        createTileCaches();
        createLayers();
        layerManager.redrawLayers();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Show the track given the id in params
    public void showTrack(Integer id) {
        //We can pass params on execute
        new ShowTrackTask().execute(id);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Snap to a track given the id in params
    public void snapToTrack(Integer id) {
        //get first track point of the track...
        Cursor c = getActivity().getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"MIN(_id) AS minId"}, "track_id = ?", new String[]{id.toString()}, null);
        // Finds the track's lowest point id with MIN(_id), then reads that single point by URI to
        // centre the map; snapToRoute below works the same way for routes.
        if (c != null) {
            c.moveToFirst();
            Integer pointId = c.getInt(c.getColumnIndexOrThrow("minId"));
            Cursor cp = getActivity().getContentResolver().query(Uri.parse(IbcProvider.TRACKPOINT_URI + "/" + pointId), new String[]{"latitude", "longitude"}, null, null, null);
            if (cp != null) {
                cp.moveToFirst();
                mapView.getModel().mapViewPosition.setCenter(new LatLong(cp.getDouble(cp.getColumnIndexOrThrow("latitude")), cp.getDouble(cp.getColumnIndexOrThrow("longitude"))));
                cp.close();
            }
            c.close();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Snap to a route given the id in params
    public void snapToRoute(Integer id) {
        //get first route point of the route...
        Cursor c = getActivity().getContentResolver().query(IbcProvider.ROUTEPOINT_URI, new String[]{"MIN(_id) AS minId"}, "route_id = ?", new String[]{id.toString()}, null);
        if (c != null) {
            c.moveToFirst();
            Integer pointId = c.getInt(c.getColumnIndexOrThrow("minId"));
            Cursor cp = getActivity().getContentResolver().query(Uri.parse(IbcProvider.ROUTEPOINT_URI + "/" + pointId), new String[]{"latitude", "longitude"}, null, null, null);
            if (cp != null) {
                cp.moveToFirst();
                mapView.getModel().mapViewPosition.setCenter(new LatLong(cp.getDouble(cp.getColumnIndexOrThrow("latitude")), cp.getDouble(cp.getColumnIndexOrThrow("longitude"))));
                cp.close();
            }
            c.close();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    // Loads points from database and populates Polyline
    private class ShowTrackTask extends AsyncTask<Integer, Void, Boolean> {
        /**
         * Builds the polyline and direction arrows on a worker thread and adds them to the map in
         * onPostExecute on the UI thread.
         */
        Polyline trackLine;
        List<RotatingMarker> markerTrackArray;
        Paint recordOutlineFill;

        @Override
        protected Boolean doInBackground(Integer... params) {
            Cursor c = getActivity().getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"_id", "stamp", "latitude", "longitude", "track_id"}, "track_id = ?", new String[]{params[0].toString()}, null);
            if (c != null) {
                recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
                recordOutlineFill.setColor(Color.parseColor("#800000FF"));
                // Width 10 in raw pixels, not scaled by density.
                recordOutlineFill.setStrokeWidth(10);
                recordOutlineFill.setStyle(Style.STROKE);
                trackLine = new Polyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE);
                markerTrackArray = new ArrayList<RotatingMarker>();
                c.moveToFirst();
                LatLong lastLatLong = null;
                while (!c.isAfterLast()) {
                    LatLong pointLatLong = new LatLong(c.getDouble(c.getColumnIndexOrThrow("latitude")), c.getDouble(c.getColumnIndexOrThrow("longitude")));
                    trackLine.getLatLongs().add(pointLatLong);
                    if (lastLatLong != null) {
                        int posCursor = c.getPosition();
                        // An arrow every 30 rows, placed at the previous point and rotated to the
                        // bearing toward the current one; row 30 gives an arrow at point 29
                        // pointing to point 30. Row 0 never gets one because it has no previous
                        // point.
                        if (posCursor % 30 == 0) {
                            float alfa = MapUtils.bearingBetween(lastLatLong.latitude, lastLatLong.longitude, pointLatLong.latitude, pointLatLong.longitude);
                            RotatingMarker trackArrowMarker = new RotatingMarker(lastLatLong, AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.track_arrow)), 0, 0, alfa);
                            markerTrackArray.add(trackArrowMarker);
                        }
                    }
                    c.moveToNext();
                    lastLatLong = pointLatLong;
                }
                c.close();
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Appended at the end of the list, so the track draws above the overlays added
                // earlier.
                layerManager.getLayers().add(trackLine);
                for (RotatingMarker tam : markerTrackArray) {
                    layerManager.getLayers().add(tam);
                }
                layerManager.redrawLayers();
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Remove tracking layer
    public void removeTrackingLayer() {
        // Removes the recording line only if it is in the layer list, then forgets it, so
        // tReceiver stops appending to it.
        if (recordLine != null) {
            if (layerManager.getLayers().indexOf(recordLine) != -1) {
                layerManager.getLayers().remove(recordLine);
                recordLine = null;
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Add Tracking layer
    public void addTrackingLayer() {
        Paint recordOutlineFill = MapUtils.createPaint(Color.parseColor("#C0FF0000"), 10, Style.STROKE);
        recordLine = new Polyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE);
        layerManager.getLayers().add(recordLine);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Set a tool marker at the map center and open the marker dialog
    private void setToolMarker(){
        // One tool marker at a time: the previous one is removed, a new one is placed at the
        // centre, raised by half its height so the icon's lower edge sits on the point, and the
        // marker dialog opens with id 0 and the same centre.
        removeToolMarker();
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.marker));
        toolMarker = new SafeMarker(mapView.getModel().mapViewPosition.getCenter(), bitmap, 0, -bitmap.getHeight() / 2);
        layerManager.getLayers().add(toolMarker);
        ((ITripActivity)getActivity()).showMarkerDialog(0, mapView.getModel().mapViewPosition.getCenter());
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Remove a tool marker
    public void removeToolMarker(){
        // Cleared only when the marker is in the layer list.
        if(toolMarker != null){
            if (layerManager.getLayers().indexOf(toolMarker) != -1) {
                layerManager.getLayers().remove(toolMarker);
                toolMarker = null;
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Show a meeting point
    public void showMeetingMarker(MeetingPoint meetingPoint, AisVesselModel vessel){
        // Replaces this vessel's meeting marker: earlier ones with the same id are taken off the
        // map (they stay in meetingMarkers), then a new one is added. The label is the trimmed
        // vessel name, else the MMSI, else "NN"; a tap shows the meeting bubble. Any exception is
        // printed and no marker is added.
        try{
            for (SafeMarker marker: meetingMarkers) {
                if (marker.getId() == vessel.mmsi) {
                    if (layerManager.getLayers().indexOf(marker) != -1) {
                        layerManager.getLayers().remove(marker);
                    }
                }
            }
            LatLong meetingLatLong = new LatLong(meetingPoint.latitude, meetingPoint.longitude);
            String shipName =  vessel.vessel_name != null && !vessel.vessel_name.trim().isEmpty() ? vessel.vessel_name.trim().toString() : vessel.mmsi != null ? vessel.mmsi.toString() : "NN";
            Drawable mPoint;
            if (meetingPoint.getType() == 0) {
                mPoint = getResources().getDrawable(R.drawable.meet_icon);
            } else {
                mPoint = getResources().getDrawable(R.drawable.overtake_icon);
            }
            Bitmap markerIcon = CustomGraphicFactory.convertToBitmap(mPoint, getActivity(), shipName, Color.RED, 14);
            //Adding marker to the layers
            SafeMarker meetingMarker = new SafeMarker(vessel.mmsi, meetingLatLong, markerIcon, 0, 0) {
                @Override
                public boolean onLongPress(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                    return false;
                }

                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    showBubbleOnMeetingPoint(meetingPoint);
                    return true;
                }
            };

            meetingMarkers.add(meetingMarker);
            layerManager.getLayers().add(meetingMarker);

            layerManager.redrawLayers();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Drop the meeting Marker
    public void dropMeetingMarker(int id){
        // Removes from the map every meeting marker whose id matches, redrawing after each; the
        // entries stay in the list.
        for (SafeMarker marker: meetingMarkers) {
            if(marker.getId() == id){
                if(layerManager.getLayers().indexOf(marker) != -1){
                    layerManager.getLayers().remove(marker);
                    layerManager.redrawLayers();
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Show a single marker on map
    public void showPoiMarker(Uri uri){
        // Adds one POI marker from a single-row query, with the same look and long-press dialog as
        // those built by ShowPoisTask. It appends to markerArray, the list ShowPoisTask creates,
        // so deletePoiMarker can find it later.
        final Cursor c = getActivity().getContentResolver().query(uri,  new String[] {"_id", "latitude", "longitude", "name"}, null, null, null);
        if (c != null) {
            c.moveToFirst();
            final Integer poiId = c.getInt(c.getColumnIndexOrThrow("_id"));
            LatLong markerLatLong = new LatLong(c.getDouble(c.getColumnIndexOrThrow("latitude")), c.getDouble(c.getColumnIndexOrThrow("longitude")));
            String name = c.getString(c.getColumnIndexOrThrow("name"));
            Bitmap markerIcon = CustomGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.marker), getActivity(), name, ((ITripActivity)getActivity()).isInvertEnabled());
            //Adding marker to the layers
            SafeMarker poiMarker = new SafeMarker(poiId, markerLatLong, markerIcon, 0, -(markerIcon.getHeight() - 14) / 2) {
                @Override
                public boolean onLongPress(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                    if(contains(layerXY, tapXY)) {
                        ((ITripActivity)getActivity()).showMarkerDialog(poiId, getLatLong());
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onTap(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                    return false;
                }
            };
            markerArray.add(poiMarker);
            layerManager.getLayers().add(poiMarker);
            layerManager.redrawLayers();
            c.close();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Drop the markers that match the given id
    public void deletePoiMarker(int id){
        // Every marker with this id is removed from the map and the map redrawn; list entries
        // remain, and a second call changes nothing because of the presence check.
        for (SafeMarker marker: markerArray) {
            if(marker.getId() == id){
                //Remove the given marker
                if(layerManager.getLayers().indexOf(marker) != -1){
                    layerManager.getLayers().remove(marker);
                    layerManager.redrawLayers();
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Load the given marker in the center of the map
    public void snapToPoi(Integer id){
        // Centres on the waypoint row with this id; the zoom level is unchanged.
        Cursor c = getActivity().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + id), new String[] {"_id", "latitude", "longitude"}, null, null, null);
        if (c != null) {
            c.moveToFirst();
            //Reset map center of the marker
            mapView.getModel().mapViewPosition.setCenter(new LatLong(c.getDouble(c.getColumnIndexOrThrow("latitude")), c.getDouble(c.getColumnIndexOrThrow("longitude"))));
            c.close();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //show the given marker as a bubble inside the map
    public void showBubbleOnRoutePoint(RoutingPoint point){
        // Temporary bubble with the point name and its ETE as hours, minutes and seconds, removed
        // after 3 seconds.
        TextView tv = new TextView(getActivity());
        MapUtils.setBackground(tv, getActivity().getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
        tv.setGravity(Gravity.CENTER);
        tv.setMaxEms(20);
        tv.setTextSize(15);
        tv.setTextColor(Color.BLACK);
        String DefaultInformation = point.name + "\n" + getActivity().getResources().getString(R.string.info_ete_abr) + " " + FormatUtils.hoursToHMS(point.ete);
        tv.setText(DefaultInformation);
        bubble = MapUtils.viewToBitmap(getActivity(), tv);

        bubble.incrementRefCount();
        final SafeMarker rm = new SafeMarker(point.point, bubble, 0, -bubble.getHeight() / 2);

        layerManager.getLayers().add(rm);

        //REMOVE THE BUBBLE AFTER 3 SEC - 3000 millis
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                layerManager.getLayers().remove(rm);
            }
        };
        handler.postDelayed(r, 3000);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Set the map center in the given waypoint
    public void snapToRoutePoint(RoutingPoint point){
        // Snap-to-location is left as it is, so with snapping on the next fix re-centres on the
        // vessel.
        mapView.getModel().mapViewPosition.setCenter(point.point);
        showBubbleOnRoutePoint(point);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //show the given marker as a bubble inside the map
    public void showBubbleOnMeetingPoint(MeetingPoint point){
        // The title depends on the type, 1 for overtaking and otherwise meeting, followed by the
        // base and end point names and the time to the point.
        TextView tv = new TextView(getActivity());
        MapUtils.setBackground(tv, getActivity().getResources().getDrawable(R.drawable.balloon_green_overlay_unfocused));
        tv.setGravity(Gravity.CENTER);
        tv.setMaxEms(20);
        tv.setTextSize(15);
        tv.setTextColor(Color.BLACK);
        String title = getActivity().getResources().getString(R.string.button_meeting_point);
        if(point.getType() == 1){
            title = getActivity().getResources().getString(R.string.button_overtaking_point);
        }
        String pointName = point.basePoint.name + " -> " + point.endPoint.name;
        String DefaultInformation = title + "\n" + pointName + "\n" + getActivity().getResources().getString(R.string.info_ete_abr) + " " + FormatUtils.hoursToHMS(point.time);
        tv.setText(DefaultInformation);
        bubble = MapUtils.viewToBitmap(getActivity(), tv);

        bubble.incrementRefCount();
        final SafeMarker rm = new SafeMarker(new LatLong(point.latitude, point.longitude), bubble, 0, -bubble.getHeight() / 2);

        layerManager.getLayers().add(rm);

        //REMOVE THE BUBBLE AFTER 3 SEC - 3000 millis
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                layerManager.getLayers().remove(rm);
            }
        };
        handler.postDelayed(r, 3000);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Set the map center in the given point
    public void snapToMeetingOvertakePoint(MeetingPoint point){
        // Snapping is turned off before centring so later fixes do not move the map away from the
        // point.
        try{
            disableSnapToLocation(true);
            mapView.getModel().mapViewPosition.setCenter(new LatLong(point.latitude, point.longitude));
            showBubbleOnMeetingPoint(point);
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //inflate the map menu on creation
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the map menu to the activity's options.
        inflater.inflate(R.menu.menu_map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------


    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //get the center of the map
    public LatLong getMapCenter(){
        return mapView.getModel().mapViewPosition.getCenter();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    // Receiver for location broadcasts from LocationService
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles each "location_update" broadcast on the main thread: moves and reshapes the own
        // vessel, redraws vectors, rings and the routing line, then applies snapping, rotation,
        // info refresh and the cross-track thumb. Nothing changes when either coordinate is
        // missing.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcast is received and extras are checked for location data
            try {
                // Missing extras fall back to the service's not-available values, a bearing of -1
                // and a speed of 0.
                double new_loc_lat = intent.getDoubleExtra("latitude", LocationService.LATITUDE_NOT_AVAILABLE);
                double new_loc_lon = intent.getDoubleExtra("longitude", LocationService.LONGITUDE_NOT_AVAILABLE);
                float new_loc_bearing = intent.getFloatExtra("bearing", (float) -1);
                int new_loc_heading = intent.getIntExtra("heading", LocationService.HEADING_NO_DISPONIBLE);
                double new_loc_speed = intent.getDoubleExtra("speed", 0);
                double[] new_loc_dimensions = intent.getDoubleArrayExtra("dimensions");
                Double rotateFactor;
                // The hull and heading line use the heading when reported and otherwise the
                // bearing; the marker rotation always uses the bearing.
                if (new_loc_heading != LocationService.HEADING_NO_DISPONIBLE) {
                    rotateFactor = Double.parseDouble(Integer.toString(new_loc_heading));
                } else {
                    rotateFactor = (double) new_loc_bearing;
                }
                // if location data is valid we create a new LatLong point for the new self marker position and display it
                if (new_loc_lat != LocationService.LATITUDE_NOT_AVAILABLE && new_loc_lon != LocationService.LONGITUDE_NOT_AVAILABLE) {
                    final LatLong newPosition = new LatLong(new_loc_lat, new_loc_lon);
                    //Setting self marker position
                    selfMarker.setLatLong(newPosition);
                    //rotating here
                    selfMarker.setRotation(new_loc_bearing);
                    // Preference dimensions replace the broadcast ones when dimension_type is on
                    // or the broadcast carries none; defaults are bow 35, port 5, starboard 5 and
                    // stern 15, stored in that order.
                    if (defPreferencesFacade.getBoolean("dimension_type", true) || new_loc_dimensions == null || new_loc_dimensions.length == 0) {
                        new_loc_dimensions = new double[]{Double.parseDouble(defPreferencesFacade.getString("dimension_toBow", "35")),
                                Double.parseDouble(defPreferencesFacade.getString("dimension_toPort", "5")),
                                Double.parseDouble(defPreferencesFacade.getString("dimension_toStarboard", "5")),
                                Double.parseDouble(defPreferencesFacade.getString("dimension_toStern", "15"))};
                    }

                    List<LatLong> boatVertices = new ArrayList<>();
                    //Making up and drawing the shape polygon and add it to layers
                    selfShape.getLatLongs().clear();
                    //STROKE
                    int shipColor = defPreferencesFacade.getInt("dimension_shipColor", Color.parseColor("#0000FF"));
                    // Fill is the chosen ship colour with alpha scaled by 0.7 and stroke is the
                    // solid colour; both are rebuilt on each fix, so a colour change applies at
                    // the next update.
                    Paint boatPaintFill = MapUtils.createPaint(MapUtils.adjustAlpha(shipColor, 0.7f), 2, Style.FILL);
                    Paint boatPaintStroke = MapUtils.createPaint(shipColor, 2, Style.STROKE);
                    //FILL
                    selfShape.setPaintStroke(boatPaintStroke);
                    selfShape.setPaintFill(boatPaintFill);
                    // Index order [0] bow, [2] starboard, [3] stern, [1] port gives
                    // getBoatVertices the same argument order used in the AIS loader.
                    boatVertices = MapUtils.getBoatVertices(newPosition, rotateFactor, new_loc_dimensions[0], new_loc_dimensions[2], new_loc_dimensions[3], new_loc_dimensions[1]);
                    for (LatLong vertex : boatVertices) {
                        selfShape.getLatLongs().add(vertex);
                    }

                    // The vectors cover vectorSetting_factor minutes at the current speed: the
                    // motion line along the bearing and the heading line along the heading, both
                    // of equal length. For 12 kn with factor 6: 12 * 1852 / 3600 ≈ 6.17 m/s, times
                    // 360 s ≈ 2222 m.
                    if (((ITripActivity)getActivity()).isTrueMotionEnabled()) {
                        float scaleFactor = getResources().getDisplayMetrics().density;
                        int draw_size = (int) (scaleFactor * defPreferencesFacade.getInt("vectorSetting_width", 2));
                        selfMotionLine.setVisible(true);
                        selfHeadingLine.setVisible(true);
                        Double xTime = Double.parseDouble(Integer.toString(Integer.parseInt(defPreferencesFacade.getString("vectorSetting_factor", getActivity().getResources().getString(R.string.vector_factor_default)))));
                        Double metersPerSecond = (new_loc_speed) * 1852 / 60 / 60; //knots to meters per second
                        Double geoDistance = xTime * 60 * metersPerSecond;
                        selfMotionLine.getLatLongs().clear();
                        selfHeadingLine.getLatLongs().clear();
                        int cogColor = defPreferencesFacade.getInt("vectorSetting_cogColor", Color.parseColor("#000000"));
                        int headingColor = defPreferencesFacade.getInt("vectorSetting_hdgColor", Color.parseColor("#0000FF"));
                        Paint cogPaint = MapUtils.createPaint(cogColor, draw_size, Style.STROKE);
                        Paint headingPaint = MapUtils.createPaint(headingColor, draw_size, Style.STROKE);
                        selfMotionLine.setPaintStroke(cogPaint);
                        selfHeadingLine.setPaintStroke(headingPaint);
                        selfMotionLine.getLatLongs().add(newPosition);
                        LatLong motionCalcPoint = MapUtils.getDestinationPoint(newPosition, Double.valueOf(new_loc_bearing), geoDistance);
                        selfMotionLine.getLatLongs().add(motionCalcPoint);
                        selfHeadingLine.getLatLongs().add(newPosition);
                        LatLong headingLineEnd = MapUtils.getDestinationPoint(newPosition, Double.valueOf(rotateFactor), geoDistance);
                        selfHeadingLine.getLatLongs().add(headingLineEnd);

                        //draw dot to the end of the line
                        if (defPreferencesFacade.getBoolean("vectorSetting_showPoint", false)) {

                            // Optional dot at the end of the motion line; its bitmap is rebuilt on
                            // each fix to match the colour mode.
                            int d = ((ITripActivity)getActivity()).isInvertEnabled() ? R.drawable.dotwhite : R.drawable.dot;
                            selfMotionPoint.setBitmap(AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(d)));
                            selfMotionPoint.setVisible(true);

                            selfMotionPoint.setLatLong(motionCalcPoint);
                        } else {
                            selfMotionPoint.setVisible(false);
                        }
                    } else {
                        selfMotionLine.setVisible(false);
                        selfHeadingLine.setVisible(false);
                    }

                    //Ranging system(rings)
                    dropRingLayers();

                    // Rings are dropped and rebuilt on every fix so they stay centred on the
                    // vessel; the three configured distances are used when rings are enabled.
                    if (((ITripActivity)getActivity()).isRingsEnabled()) {
                        Integer ringCount = Integer.parseInt(defPreferencesFacade.getString("rings_number", getActivity().getResources().getString(R.string.ring_count_default)));
                        Double ringDistance = Double.parseDouble(defPreferencesFacade.getString("rings_distance", getActivity().getResources().getString(R.string.ring_distance_default)));
                        Double ringDistance1 = Double.parseDouble(defPreferencesFacade.getString("rings_first_ring", getActivity().getResources().getString(R.string.ring_first_dist_default)));
                        Double ringDistance2 = Double.parseDouble(defPreferencesFacade.getString("rings_second_ring", getActivity().getResources().getString(R.string.ring_second_dist_default)));
                        Double ringDistance3 = Double.parseDouble(defPreferencesFacade.getString("rings_third_ring", getActivity().getResources().getString(R.string.ring_third_dist_default)));
                        int ringColor = defPreferencesFacade.getInt("rings_color", getActivity().getResources().getColor(R.color.ring_default_color));
                        Paint ringPaint = AndroidGraphicFactory.INSTANCE.createPaint();
                        ringPaint.setColor(ringColor);
                        ringPaint.setStrokeWidth(1.5f);
                        ringPaint.setStyle(Style.STROKE);
                        // The index is taken once; each add at that index pushes the marker and
                        // earlier rings up, so the final order upward is third ring, second,
                        // first, then the own marker.
                        int insertIndex = layerManager.getLayers().indexOf(selfMarker);

                        // Ring distances are in nautical miles, converted to metres with 1852; 0.5
                        // gives 926 m.
                        org.mapsforge.map.layer.overlay.Circle iniCircle = new org.mapsforge.map.layer.overlay.Circle(newPosition, (float) (ringDistance1 * 1852), null, ringPaint);
                        ringLayers.add(iniCircle);
                        layerManager.getLayers().add(insertIndex, iniCircle);

                        org.mapsforge.map.layer.overlay.Circle iniCircle2 = new org.mapsforge.map.layer.overlay.Circle(newPosition, (float) (ringDistance2 * 1852), null, ringPaint);
                        ringLayers.add(iniCircle2);
                        layerManager.getLayers().add(insertIndex, iniCircle2);

                        org.mapsforge.map.layer.overlay.Circle iniCircle3 = new org.mapsforge.map.layer.overlay.Circle(newPosition, (float) (ringDistance3 * 1852), null, ringPaint);
                        ringLayers.add(iniCircle3);
                        layerManager.getLayers().add(insertIndex, iniCircle3);

                    }

                    // While routing, the focus marker sits on the current goal. Routing type 1
                    // draws a straight line from the vessel to the goal; any other type hides the
                    // line.
                    if (mBound && mService.isRouting()) {
                        LatLong gotoLatLong = new LatLong(mService.getGoalLatitude(), mService.getGoalLongitude());
                        //set and show the Point of Reference (dot with a circle around)
                        focusMarker.setLatLong(gotoLatLong);
                        //draw routing line if applyable
                        Integer routingType = mService.getRoutingType();
                        if (routingType.equals(1)) {
                            routingLine.setVisible(true);
                            routingLine.getLatLongs().clear();
                            routingLine.getLatLongs().add(newPosition);
                            routingLine.getLatLongs().add(gotoLatLong);
                        } else {
                            routingLine.setVisible(false);
                        }
                    }

                    // Runs once: snapping is enabled at the first valid fix and the flag is
                    // cleared.
                    if (isCenterAtFirstFix()) {
                        // Activate the map snap to position.
                        enableSnapToLocation(true);
                        setCenterAtFirstFix(false);
                    }

                    // Only the north-fixed layout rotates; heading mode uses the heading when
                    // available and the bearing otherwise.
                    if (((ITripActivity)getActivity()).isNorthFixed()) {
                        if (currentRotationMode.equals("heading") && mService.getHeading() != LocationService.HEADING_NO_DISPONIBLE) {
                            rotateMapView(mService.getHeading());
                        } else {
                            rotateMapView(mService.getBearing());
                        }
                    }

                    // Keeps the map following the vessel while snapping is on; a pan turns it off
                    // in handleMovements.
                    if (isSnapToLocationEnabled()) {
                        snapToMe();
                    }

                    // The info boxes are not refreshed while the grid is being rearranged.
                    Intent intent1 = new Intent();
                    intent1.setAction("infoChangeSignal");
                    if (!infoGrid.isEditMode()) {
                        getActivity().sendBroadcast(intent1);
                    }

                    // Refreshes the cross-track thumb from the service on every valid fix.
                    updateXtkBarThumb();
                }
            } catch (Exception e) {
                // A failure anywhere in this update is printed and the rest of that broadcast is
                // skipped; the next broadcast tries again.
                e.printStackTrace();
            }
        }
    };
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------------------------------------
    //recording trip track polyline receiver
    private final BroadcastReceiver tReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcast is received and extras are checked for location data
            try {
                // Each "tracking_update" broadcast with a valid position appends one point to
                // recordLine, but only while the service is tracking and the line exists; no
                // redraw is requested here.
                double new_loc_lat = intent.getDoubleExtra("latitude", LocationService.LATITUDE_NOT_AVAILABLE);
                double new_loc_lon = intent.getDoubleExtra("longitude", LocationService.LONGITUDE_NOT_AVAILABLE);
                // tracking recording
                if (new_loc_lat != LocationService.LATITUDE_NOT_AVAILABLE && new_loc_lon != LocationService.LONGITUDE_NOT_AVAILABLE) {
                    if (mBound && mService.isTracking() && recordLine != null) {
                        recordLine.getLatLongs().add(new LatLong(new_loc_lat, new_loc_lon));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    // Receiver for AIS SIM broadcasts from LocationService
    private final BroadcastReceiver aReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcast is received and extras are checked for ais file progress
            try {
                // Missing counts default to 0.
                int total = intent.getIntExtra("aisFileTotalCount", 0);
                int line = intent.getIntExtra("aisFileLineCount", 0);

                // When the service reports the file initialized, the loading bar is hidden and the
                // label switches from buffering to the file name.
                if (intent.getBooleanExtra("aisFileInitialized", false)) {
                    ((ITripActivity)getActivity()).hideLoadingBar();
                    File file = new File(((ITripActivity)getActivity()).getCurrentAisFileName());
                    setAisPlayTextView(file.getName());
                }

                // Progress follows the service unless the user is dragging the bar.
                if (updateAisSeekBar == true) {
                    aisSeekBar.setMax(total);
                    aisSeekBar.setProgress(line);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    // AsyncTask shows the routes from the database as overlay on the Mapview
    private class ShowRoutesTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Loads every route marked as showing, one polyline and one waypoint marker per route
         * point, and sorts them into active and inactive lists. Its markerArray field belongs to
         * the task and hides the fragment's POI list of the same name.
         */
        List<Polyline> polylineArray;
        List<Polyline> routingLineArray;
        List<SafeMarker> routingMarkerArray;
        List<SafeMarker> markerArray;
        Paint recordOutlineFill;

        @Override
        protected Boolean doInBackground(Void... params) {
            Cursor c = getActivity().getContentResolver().query(IbcProvider.ROUTE_URI, new String[]{"_id"}, "showing = ?", new String[]{"1"}, null);
            if (c != null) {
                polylineArray = new ArrayList<Polyline>();
                markerArray = new ArrayList<SafeMarker>();
                routingLineArray = new ArrayList<Polyline>();
                routingMarkerArray = new ArrayList<SafeMarker>();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    Integer routeId = c.getInt(c.getColumnIndexOrThrow("_id"));
                    // Active only when bound, routing, with routing type 0, and this route's id
                    // equals the service's route id.
                    boolean isRouting = mBound && mService.isRouting() && mService.getRoutingType().equals(0) && routeId.equals(mService.getRouteId());
                    Cursor cp = getActivity().getContentResolver().query(IbcProvider.ROUTEPOINT_URI, new String[]{"_id", "name", "latitude", "longitude", "route_id"}, "route_id = ?", new String[]{routeId.toString()}, null);
                    if (cp != null) {
                        recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
                        recordOutlineFill.setColor(Color.parseColor("#80FF00FF"));
                        Bitmap waptBitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.waypoint));
                        // Active routes get a different colour and the active waypoint icon; the
                        // stroke is 6 dp scaled by density in both cases.
                        if (isRouting) {
                            recordOutlineFill.setColor(Color.parseColor("#FF8000"));
                            waptBitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.waypoint_act));
                        }
                        float scaleFactor = getResources().getDisplayMetrics().density;
                        int scaledWidth = (int) (scaleFactor * (isRouting ? 6 : 6));
                        recordOutlineFill.setStrokeWidth(scaledWidth);
                        recordOutlineFill.setStyle(Style.STROKE);
                        Polyline trackLine = new Polyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE);
                        cp.moveToFirst();
                        while (!cp.isAfterLast()) {
                            Integer pointId = cp.getInt(cp.getColumnIndexOrThrow("_id"));
                            Integer pointRouteId = cp.getInt(cp.getColumnIndexOrThrow("route_id"));
                            String pointName = cp.getString(cp.getColumnIndexOrThrow("name"));
                            final LatLong pointLatLong = new LatLong(cp.getDouble(cp.getColumnIndexOrThrow("latitude")), cp.getDouble(cp.getColumnIndexOrThrow("longitude")));
                            trackLine.getLatLongs().add(pointLatLong);
                            // Each marker captures its route id, point id, name and position for
                            // the tool and bubble handlers below.
                            SafeMarker waypointMarker = new SafeMarker(pointLatLong, waptBitmap, 0, 0) {
                                @Override
                                public boolean onLongPress(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                                    // A long press on a waypoint starts the waypoint distance tool
                                    // from it, unless that tool is already active.
                                    if(contains(layerXY, tapXY)) {
                                        if(currentMapTool != WPT_LENGTH_MAP_TOOL) {
                                            toggleMapTools(WPT_LENGTH_MAP_TOOL);
                                            initLengthWptTool(pointRouteId, pointId, pointName, pointLatLong);
                                        }
                                        return true;
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onTap(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                                    if(contains(layerXY, tapXY)){
                                        // With the waypoint tool active, a tap ends the
                                        // measurement at this waypoint. Otherwise it shows a
                                        // 3-second bubble with the name and, while routing, the
                                        // ETE of every routing point with the same name; the
                                        // bubble is placed at the tapped position.
                                        if(currentMapTool == WPT_LENGTH_MAP_TOOL){
                                            endLengthWptTool(pointRouteId, pointId, pointName, pointLatLong);
                                            return true;
                                        }
                                        TextView tv1 = new TextView(getActivity());
                                        MapUtils.setBackground(tv1, getActivity().getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
                                        tv1.setGravity(Gravity.CENTER);
                                        tv1.setMaxEms(20);
                                        tv1.setTextSize(15);
                                        tv1.setTextColor(Color.BLACK);
                                        String DefaultInformation = pointName;
                                        if (mBound && mService.isRouting()) {
                                            for (RoutingPoint routePoint : mService.getRoutingList()) {
                                                if (routePoint.name.equals(pointName)) {
                                                    DefaultInformation += "\n" + getActivity().getResources().getString(R.string.info_ete_abr) + " " + FormatUtils.hoursToHMS(routePoint.ete);
                                                }
                                            }
                                        }
                                        tv1.setText(DefaultInformation);
                                        if (((ITripActivity)getActivity()).isNorthFixed()) {
                                            mService.getBearing();
                                        }
                                        bubble = MapUtils.viewToBitmap(getActivity(), tv1);
                                        bubble.incrementRefCount();
                                        final SafeMarker rm = new SafeMarker(tappedLatLong, bubble, 0, -bubble.getHeight() / 2);
                                        layerManager.getLayers().add(rm);
                                        //REMOVE THE BUBBLE AFTER 3 SEC - 3000 millis
                                        final Handler handler = new Handler();
                                        final Runnable r = new Runnable() {
                                            public void run() {
                                                layerManager.getLayers().remove(rm);
                                            }
                                        };
                                        handler.postDelayed(r, 3000);
                                        return true;
                                    }
                                    return false;
                                }
                            };

                            if (!isRouting) {
                                markerArray.add(waypointMarker);
                            } else {
                                routingMarkerArray.add(waypointMarker);
                            }
                            cp.moveToNext();
                        }
                        if (!isRouting) {
                            polylineArray.add(trackLine);
                        } else {
                            routingLineArray.add(trackLine);
                        }
                        cp.close();
                    }
                    c.moveToNext();
                }
                c.close();
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Each layer is inserted at index 1, just above the renderer at index 0, so later
            // inserts end up lower. Final order upward: inactive lines, inactive waypoints, active
            // lines, active waypoints, then the tile store layer and the overlays.
            if (result) {
                for (Layer l : routingMarkerArray) {
                    layerManager.getLayers().add(1, l);
                }
                for (Polyline p : routingLineArray) {
                    layerManager.getLayers().add(1, p);
                }
                for (Layer l : markerArray) {
                    layerManager.getLayers().add(1, l);
                }
                for (Polyline p : polylineArray) {
                    layerManager.getLayers().add(1, p);
                }
                layerManager.redrawLayers();
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    // AsyncTask shows the singls tracking route of the current recording session from the database as overlay on the Mapview
    private class ShowTrackingTask extends AsyncTask<Integer, Void, Boolean> {
        /**
         * onPreExecute runs on the UI thread before the background step, so recordLine is always a
         * fresh empty line when loading starts.
         */
        @Override
        protected void onPreExecute() {
            removeTrackingLayer();
            addTrackingLayer();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // While the service is tracking, the points already recorded for the current track are
            // loaded into the line; otherwise it stays empty and no redraw is requested.
            if (mBound && mService.isTracking()) {
                Cursor c = getActivity().getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"_id", "stamp", "latitude", "longitude", "track_id"}, "track_id = ?", new String[]{mService.getTrackId().toString()}, null);
                if (c != null) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        LatLong pointLatLong = new LatLong(c.getDouble(c.getColumnIndexOrThrow("latitude")), c.getDouble(c.getColumnIndexOrThrow("longitude")));
                        recordLine.getLatLongs().add(pointLatLong);
                        c.moveToNext();
                    }
                    c.close();
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (recordLine != null) {
                    layerManager.redrawLayers();
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    // AsyncTask shows the polylines from the database as overlay on the Mapview
    private class ShowTracksTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Same polyline and arrow building as ShowTrackTask, repeated for every track marked as
         * showing.
         */
        List<Polyline> polylineArray;
        Paint recordOutlineFill;
        List<RotatingMarker> markerTrackArray;

        @Override
        protected Boolean doInBackground(Void... params) {
            Cursor c = getActivity().getContentResolver().query(IbcProvider.TRACK_URI, new String[]{"_id"}, "showing = ?", new String[]{"1"}, null);
            if (c != null) {
                polylineArray = new ArrayList<Polyline>();
                markerTrackArray = new ArrayList<RotatingMarker>();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    Integer trackId = c.getInt(c.getColumnIndexOrThrow("_id"));
                    Cursor cp = getActivity().getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"_id", "stamp", "latitude", "longitude", "track_id"}, "track_id = ?", new String[]{trackId.toString()}, null);
                    if (cp != null) {
                        recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
                        recordOutlineFill.setColor(Color.parseColor("#800000FF"));
                        recordOutlineFill.setStrokeWidth(10);
                        recordOutlineFill.setStyle(Style.STROKE);
                        Polyline trackLine = new Polyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE);
                        cp.moveToFirst();
                        LatLong lastLatLong = null;
                        while (!cp.isAfterLast()) {
                            LatLong pointLatLong = new LatLong(cp.getDouble(cp.getColumnIndexOrThrow("latitude")), cp.getDouble(cp.getColumnIndexOrThrow("longitude")));
                            trackLine.getLatLongs().add(pointLatLong);
                            if (lastLatLong != null) {
                                int posCursor = cp.getPosition();
                                // Arrow rule as in ShowTrackTask: one every 30 rows of this
                                // track's cursor, at the previous point.
                                if (posCursor % 30 == 0) {
                                    float alfa = MapUtils.bearingBetween(lastLatLong.latitude, lastLatLong.longitude, pointLatLong.latitude, pointLatLong.longitude);
                                    RotatingMarker trackArrowMarker = new RotatingMarker(lastLatLong, AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.track_arrow)), 0, 0, alfa);
                                    markerTrackArray.add(trackArrowMarker);
                                }
                            }
                            cp.moveToNext();
                            lastLatLong = pointLatLong;
                        }
                        polylineArray.add(trackLine);
                        cp.close();
                    }
                    c.moveToNext();
                }
                c.close();
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // All lines are added before all arrows, both at the end of the layer list, so
                // arrows draw over lines.
                for (Polyline p : polylineArray) {
                    layerManager.getLayers().add(p);
                }
                for (RotatingMarker tam : markerTrackArray) {
                    layerManager.getLayers().add(tam);
                }
                layerManager.redrawLayers();
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    // AsyncTask shows the visible POIs from the database as markers on the Mapview
    private class ShowPoisTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Builds a marker for every waypoint marked as showing into the fragment's markerArray,
         * replacing any earlier list, and adds them to the map on the UI thread.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Cursor c = getActivity().getContentResolver().query(IbcProvider.WAYPOINT_URI,  new String[] {"_id", "stamp", "latitude", "longitude", "name", "notes"}, "showing = ?", new String[] {"1"}, null);
            if (c != null) {
                markerArray = new ArrayList<SafeMarker>();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    final Integer poiId = c.getInt(c.getColumnIndexOrThrow("_id"));
                    LatLong markerLatLong = new LatLong(c.getDouble(c.getColumnIndexOrThrow("latitude")), c.getDouble(c.getColumnIndexOrThrow("longitude")));
                    Bitmap markerIcon = CustomGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.marker), getActivity(), c.getString(c.getColumnIndex("name")), ((ITripActivity)getActivity()).isInvertEnabled());
                    //Adding marker to the layers
                    SafeMarker poiMarker = new SafeMarker(poiId, markerLatLong, markerIcon, 0, -(markerIcon.getHeight() - 14) / 2) {
                        // A long press on the marker opens the marker dialog with its id and
                        // current position; taps return false and are left to other layers.
                        @Override
                        public boolean onLongPress(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                            if(contains(layerXY, tapXY)) {
                                ((ITripActivity)getActivity()).showMarkerDialog(poiId, getLatLong());
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public boolean onTap(LatLong tappedLatLong, Point layerXY, Point tapXY) {
                            return false;
                        }
                    };
                    markerArray.add(poiMarker);
                    c.moveToNext();
                }
                c.close();
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                for (Marker m : markerArray) {
                    layerManager.getLayers().add(m);
                }
                layerManager.redrawLayers();
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Query mapfile task
    private class QueryMapFileTask extends AsyncTask<LatLong, Void, Boolean> {
        /**
         * infoString collects the text shown in the dialog; addString is passed along as a second
         * argument.
         */
        StringBuilder infoString, addString;

        @Override
        protected void onPreExecute() {
            // The builders are created on the UI thread before the background step uses them.
            infoString = new StringBuilder();
            addString = new StringBuilder();
        }

        @Override
        protected Boolean doInBackground(LatLong... tapLatLong) {
            boolean result = false;
            try {
                // No query when the renderer is not in the layer list.
                if (layerManager.getLayers().indexOf(tileRendererLayer) == -1) {
                    return false;
                }
                // Only the zoom-13 tile containing the tap is read, built with a 256 px tile size,
                // so POIs just across a tile edge are not candidates.
                int tx = MercatorProjection.longitudeToTileX(tapLatLong[0].longitude, QUERY_ZOOM_LEVEL);
                int ty = MercatorProjection.latitudeToTileY(tapLatLong[0].latitude, QUERY_ZOOM_LEVEL);
                Tile tile = new Tile(tx, ty, QUERY_ZOOM_LEVEL, 256);

                int cont = 0;
                double minDistance = Double.MAX_VALUE;
                PointOfInterest selectedPoi = null;
                // nearest POI to the tap, ignoring soundings
                for (PointOfInterest poi : multiMapDataStore.readMapData(tile).pointOfInterests) {
                    // Points tagged as soundings (seaval sondeo1 to sondeo3) are skipped before
                    // the nearest-point search.
                    if (poi.tags.contains(new Tag("seaval", "sondeo1")) || poi.tags.contains(new Tag("seaval", "sondeo2")) || poi.tags.contains(new Tag("seaval", "sondeo3"))) {
                        continue;
                    }
                    double dist = MapUtils.distanceBetween(tapLatLong[0].latitude, tapLatLong[0].longitude, poi.position.latitude, poi.position.longitude);
                    if (dist < minDistance) {
                        minDistance = dist;
                        selectedPoi = poi;
                    }
                }
                if (selectedPoi != null) {
                    if (selectedPoi.tags.size() > 0) {
                        MapViewProjection mvp = new MapViewProjection(mapView);
                        Point tapLatLongC = mvp.toPixels(tapLatLong[0]);
                        Point tapPoiC = new MapViewProjection(mapView).toPixels(selectedPoi.position);
                        // The nearest POI must also lie within 36 dp of the tap on screen: 60 px
                        // apart at density 2 is 30 dp and is accepted.
                        double mag = Math.sqrt(Math.pow(tapPoiC.x - tapLatLongC.x, 2.0D) + Math.pow(tapPoiC.y - tapLatLongC.y, 2.0D));
                        if (mag / getResources().getDisplayMetrics().density < 36.0D) {
                            cont = 0;
                            // Name and seamark:type values are joined with line breaks; if neither
                            // tag is present the result stays false and no dialog opens.
                            for (Tag tag : selectedPoi.tags) {
                                if ((tag.key.equals("name")) || (tag.key.equals("seamark:type"))) {
                                    if (cont > 0) {
                                        infoString.append("\n");
                                    }
                                    infoString.append(tag.value);
                                    result = true;
                                    cont++;
                                }
                            }
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Any earlier info dialog with the same tag is removed in the same transaction, so
            // only one is shown at a time.
            if (result && infoString.length() > 0) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("fragment_info_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                InfoDialogFragment fragment = InfoDialogFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putString("info", infoString.toString());
                bundle.putString("addinfo", addString.toString());
                fragment.setArguments(bundle);
                fragment.show(ft, "fragment_info_dialog");
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //Map fragment callback interface
    public interface OnMapFragmentListener {
        /**
         * Implemented by the host activity and checked in onAttach; onResume calls it when the
         * night colour preference has changed.
         */
        void onMapFragmentRefresh();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------

}
