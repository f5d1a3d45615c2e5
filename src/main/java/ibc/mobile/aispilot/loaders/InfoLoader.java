package ibc.mobile.aispilot.loaders;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;

import ibc.mobile.aispilot.services.LocationService;
import ibc.mobile.aispilot.utils.LatLonFormat;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Builds the boxes for the compact info view. Each box becomes a map with one entry, keyed by the
 * box name, and the boxes keep the order stored in preferences. The list reloads when an
 * "infoChangeSignal" broadcast arrives.
 */
public class InfoLoader extends AsyncTaskLoader<ArrayList<HashMap<String, String>>> {
    /**
     * InfoFullLoader declares the same action string, so a single broadcast refreshes both
     * loaders.
     */
    public static final String BROADCAST_SIGNAL = "infoChangeSignal";
    /**
     * Box order used when the "informacion_set" preference is absent. It must be a JSON array of
     * names that the switch in loadInBackground recognises.
     */
    public static final String defaultBoxes = "[\"position\", \"time\", \"speed\", \"course\", \"wptnext\", \"xtk\"]";
    private ArrayList<HashMap<String, String>> mData;
    private InfoBroadcastReceiver mObserver;
    private boolean mBound = false;
    private LocationService mService;
    private IntentFilter signalFilter;
    private SharedPreferences preferences;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Loads again: a load that ran before the binding returned an empty list.
            onContentChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    public InfoLoader(Context context) {
        super(context);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        signalFilter = new IntentFilter();
        signalFilter.addAction(BROADCAST_SIGNAL);
        Intent intent = new Intent(context, LocationService.class);
        // Binding is asynchronous. A load that runs before onServiceConnected sees mBound false
        // and returns an empty list; onServiceConnected then starts a new load.
        getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public ArrayList<HashMap<String, String>> loadInBackground() {
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        // Without a bound service the result is an empty list, never null.
        if (mBound) {
            String infoSet = preferences.getString("informacion_set", defaultBoxes);
            try {
                JSONArray infoSetArray = new JSONArray(infoSet);
                String value;
                HashMap<String, String> map;
                // A name the switch does not know still produces an entry, with an empty value.
                for (int i = 0; i < infoSetArray.length(); i++) {
                    value = "";
                    switch (infoSetArray.getString(i)) {
                        case "position":
                            // Only the first character of each hemisphere string is shown; an
                            // empty hemisphere string (no fix yet) shows no letter.
                            value = LatLonFormat.toGM(mService.getLatitude()) + mService.getLatH().substring(0, Math.min(1, mService.getLatH().length())) + " "
                                    + LatLonFormat.toGM(mService.getLongitude()) + mService.getLonH().substring(0, Math.min(1, mService.getLonH().length()));
                            break;
                        case "time":
                            // Shown on a 24-hour clock, to the minute.
                            value = new SimpleDateFormat("HH:mm").format(mService.getDateTime());
                            break;
                        case "speed":
                            // Rounded half-up to one decimal, e.g. 7.26 gives "7.3".
                            // Double.toString keeps a trailing ".0", so 8 shows as "8.0".
                            value = Double.toString(new BigDecimal(mService.getSpeed()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
                            break;
                        case "course":
                            // Math.round on these values returns an int, so the text is a whole
                            // number.
                            value = Integer.toString(Math.round(mService.getBearing()));
                            break;
                        case "heading":
                            value = Integer.toString(Math.round(mService.getHeading()));
                            break;
                        case "rot":
                            value = Double.toString(mService.getRot());
                            break;
                        case "rotp":
                            value = Double.toString(mService.getRotP());
                            break;
                        case "wptnext":
                            value = mService.getGoalWpt();
                            break;
                        case "dist":
                            // A value of -1.0 shows as empty. Otherwise the value is divided by
                            // 1852 and rounded half-up to one decimal, e.g. 2778 gives "1.5".
                            value = (mService.getGoalDistance() != LocationService.DISTANCE_NOT_AVAILABLE) ? Double.toString(new BigDecimal(mService.getGoalDistance() / 1852.0).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()) : "";
                            break;
                        case "bearing":
                            // A value of 511.0 shows as empty.
                            value = (mService.getGoalBearing() != LocationService.BEARING_NOT_AVAILABLE) ? Integer.toString((int) Math.round(mService.getGoalBearing())) : "";
                            break;
                        case "nextcourse":
                            // Empty when the value is either 511.0 or -1.
                            value = ((mService.getGoalBearingNext() != LocationService.BEARING_NOT_AVAILABLE) && (mService.getGoalBearingNext() != -1)) ? Integer.toString((int) Math.round(mService.getGoalBearingNext())) : "";
                            break;
                        case "xtk":
                            // Shown only when the value is not Integer.MAX_VALUE and the routing
                            // type is 0.
                            value = ((mService.getGoalXtk() != Integer.MAX_VALUE) && mService.getRoutingType().equals(Integer.valueOf(0))) ? Integer.toString((int) Math.round(mService.getGoalXtk())) : "";
                            break;
                        // Zero shows as empty. Each part is truncated, not rounded, e.g. 1.75
                        // gives "01:45:00".
                        case "destete":
                            // ETE values are in hours, shown as hh:mm:ss
                            value = (mService.getTotalEte() != 0) ? String.format("%02d", (int) (long) mService.getTotalEte()) + ":" + String.format("%02d", (long) ((mService.getTotalEte() - (long) mService.getTotalEte()) * 60)) + ":" + String.format("%02d", (long) (((mService.getTotalEte() - (long) mService.getTotalEte()) * 60 - (long) ((mService.getTotalEte() - (long) mService.getTotalEte()) * 60)) * 60)) : "";
                            break;
                        case "totaleta":
                            // A null ETA shows as empty. Otherwise it uses HH:mm, like the time
                            // box.
                            value = (mService.getTotalEta() != null) ? new SimpleDateFormat("HH:mm").format(mService.getTotalEta()) : "";
                            break;
                        case "nextete":
                            // Same hh:mm:ss conversion as destete. Zero shows as empty.
                            value = (mService.getNextEte() != 0) ? String.format("%02d", (int) (long) mService.getNextEte()) + ":" + String.format("%02d", (long) ((mService.getNextEte() - (long) mService.getNextEte()) * 60)) + ":" + String.format("%02d", (long) (((mService.getNextEte() - (long) mService.getNextEte()) * 60 - (long) ((mService.getNextEte() - (long) mService.getNextEte()) * 60)) * 60)) : "";
                            break;
                        case "nexteta":
                            value = (mService.getNextEta() != null) ? new SimpleDateFormat("HH:mm").format(mService.getNextEta()) : "";
                            break;
                        case "favete":
                            // Same hh:mm:ss conversion as destete. Zero shows as empty.
                            value = (mService.getFavEte() != 0) ? String.format("%02d", (int) (long) mService.getFavEte()) + ":" + String.format("%02d", (long) ((mService.getFavEte() - (long) mService.getFavEte()) * 60)) + ":" + String.format("%02d", (long) (((mService.getFavEte() - (long) mService.getFavEte()) * 60 - (long) ((mService.getFavEte() - (long) mService.getFavEte()) * 60)) * 60)) : "";
                            break;
                        case "faveta":
                            value = (mService.getFavEta() != null) ? new SimpleDateFormat("HH:mm").format(mService.getFavEta()) : "";
                            break;
                    }
                    // A fresh map for each box keeps repeated names as separate entries.
                    map = new HashMap<>();
                    map.put(infoSetArray.getString(i), value);
                    items.add(map);
                }
            } catch (Exception e) {
                // Any exception stops the loop. Boxes added before the failure are still returned.
                e.printStackTrace();
            }
        }
        return items;
    }

    @Override
    public void deliverResult(ArrayList<HashMap<String, String>> results) {
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate
            // the data.
            onReleaseResources(results);
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // The old data may still be in use (i.e. bound to an adapter, etc.), so
        // we must protect it until the new data has been delivered.
        ArrayList<HashMap<String, String>> oldResults = mData;
        mData = results;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(results);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldResults != null) {
            onReleaseResources(oldResults);
        }
    }

    @Override
    public void onStartLoading() {
        if (mData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mData);
        }

        // Start watching for changes in the app data.
        if (mObserver == null) {
            mObserver = new InfoBroadcastReceiver();
            // Registered at most once until onReset unregisters it and clears mObserver.
            getContext().registerReceiver(mObserver, signalFilter);
        }

        if (takeContentChanged() || mData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mData'.
        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }

        // The Loader is being reset, so we should stop monitoring for changes.
        if (mObserver != null) {
            getContext().unregisterReceiver(mObserver);
            mObserver = null;
        }

    }

    @Override
    public void onCanceled(ArrayList<HashMap<String, String>> data) {
        super.onCanceled(data);

        // The load has been canceled, so we should release the resources
        // associated with 'mData'.
        onReleaseResources(data);
    }

    @Override
    public void onAbandon() {
        // Release the binding to the location service.
        getContext().unbindService(mConnection);
        // The binding made in the constructor is released only here, not in onReset.
        super.onAbandon();
    }
    private void onReleaseResources(ArrayList<HashMap<String, String>> data) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    private class InfoBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the loader is started, this forces a reload. Otherwise takeContentChanged() picks
            // the change up on the next start.
            onContentChanged();
        }
    }
}
