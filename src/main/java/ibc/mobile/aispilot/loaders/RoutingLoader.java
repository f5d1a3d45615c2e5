package ibc.mobile.aispilot.loaders;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.AsyncTaskLoader;

import ibc.mobile.aispilot.routing.RoutingPoint;
import ibc.mobile.aispilot.services.LocationService;

import java.util.ArrayList;

/**
 * Loads the route points still ahead, from the service's current route index to the end of its
 * routing list. The list reloads when a "routingChangeSignal" broadcast arrives.
 */
public class RoutingLoader extends AsyncTaskLoader<ArrayList<RoutingPoint>> {
    public static final String BROADCAST_SIGNAL = "routingChangeSignal";
    private ArrayList<RoutingPoint> mData;
    private RoutingBroadcastReceiver mObserver;
    private boolean mBound = false;
    private LocationService mService;
    private IntentFilter signalFilter;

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

    public RoutingLoader(Context context) {
        super(context);

        signalFilter = new IntentFilter();
        signalFilter.addAction(BROADCAST_SIGNAL);
        Intent intent = new Intent(context, LocationService.class);
        // Binding is asynchronous. A load that runs before onServiceConnected sees mBound false
        // and returns an empty list; onServiceConnected then starts a new load.
        getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public ArrayList<RoutingPoint> loadInBackground() {
        ArrayList<RoutingPoint> routingPoints = new ArrayList<>();
        // The result is an empty list, never null, when the service is unbound or not routing.
        if (mBound) {
            if (mService.isRouting()) {
                // In favourites-only mode, points that are not favourites are skipped, and the
                // route order is kept.
                if (mService.isOnlyFav()) {
                    // If the route index is at or past the end of the list, nothing is added.
                    for (int i = mService.getRouteIndex(); i < mService.getRoutingList().size(); i++) {
                        RoutingPoint item = mService.getRoutingList().get(i);
                        if (!item.isFavourite())
                            continue;
                        else {
                            routingPoints.add(item);
                        }
                    }
                } else {
                    // For example, index 2 in a five-point route yields points 2, 3 and 4.
                    for (int i = mService.getRouteIndex(); i < mService.getRoutingList().size(); i++) {
                        routingPoints.add(mService.getRoutingList().get(i));
                    }
                }
            }
        }
        return routingPoints;
    }

    @Override
    public void deliverResult(ArrayList<RoutingPoint> results) {
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate
            // the data.
            onReleaseResources(results);
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // The old data may still be in use (i.e. bound to an adapter, etc.), so
        // we must protect it until the new data has been delivered.
        ArrayList<RoutingPoint> oldResults = mData;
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
            mObserver = new RoutingBroadcastReceiver();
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
    public void onCanceled(ArrayList<RoutingPoint> data) {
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
    private void onReleaseResources(ArrayList<RoutingPoint> data) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    private class RoutingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the loader is started, this forces a reload. Otherwise takeContentChanged() picks
            // the change up in onStartLoading.
            onContentChanged();
        }
    }
}
