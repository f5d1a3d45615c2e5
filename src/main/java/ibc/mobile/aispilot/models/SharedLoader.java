/*
 * Loads a snapshot list of the shared vessels held by LocationService, for use through the support
 * Loader framework. The constructor binds to the service. Once the connection is made, a
 * BROADCAST_SHARED_SIGNAL broadcast reaches the loader's own receiver (registered in
 * onStartLoading), which marks the content changed and so causes a reload. Each load copies the
 * map values into a new list, which is empty until the service is bound. Cleanup is split: onReset
 * unregisters the receiver and onAbandon unbinds the service.
 */
package ibc.mobile.aispilot.models;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.AsyncTaskLoader;

import ibc.mobile.aispilot.services.LocationService;

import java.util.ArrayList;
import java.util.Map;

public class SharedLoader extends AsyncTaskLoader<ArrayList<SharedVesselModel>> {
    public static final String BROADCAST_SHARED_SIGNAL = "sharedDataChangeSignal";

    private SharedBroadcastReceiver mObserver;
    private ArrayList<SharedVesselModel> mData;
    private LocationService mService;
    private boolean mBound = false;
    /**
     * Because onServiceConnected broadcasts the signal, a started loader reloads as soon as the
     * service's map becomes reachable, instead of keeping the empty list from before binding.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            Intent sharedSignal = new Intent();
            sharedSignal.setAction(BROADCAST_SHARED_SIGNAL);
            getContext().sendBroadcast(sharedSignal);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };
    private IntentFilter signalFilter = new IntentFilter();

    public SharedLoader(Context context) {
        super(context);

        signalFilter.addAction(BROADCAST_SHARED_SIGNAL);
        Intent intent = new Intent(context, LocationService.class);
        getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public ArrayList<SharedVesselModel> loadInBackground() {
        ArrayList<SharedVesselModel> list = new ArrayList<>();

        // An empty list, never null, comes back before binding or when the map is null. List order
        // follows the map's entrySet iteration.
        if (mBound && (mService.getSharedMap() != null)) {
            for (Map.Entry<String, SharedVesselModel> entry: mService.getSharedMap().entrySet()) {
                list.add(entry.getValue());
            }
        }

        return list;
    }

    @Override
    public void deliverResult(ArrayList<SharedVesselModel> data) {
        if (isReset()) {
            onReleaseResources(data);
            return;
        }
        ArrayList<SharedVesselModel> oldData = mData;
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }

    @Override
    public void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        // The receiver is registered only once per start-reset cycle, because mObserver stays
        // non-null until onReset clears it.
        if (mObserver == null) {
            // create and register our own broadcast receiver
            mObserver = new SharedBroadcastReceiver();
            getContext().registerReceiver(mObserver, signalFilter);
        }

        // A reload is needed when a signal arrived while the loader was stopped, or when nothing
        // has been loaded yet.
        if (takeContentChanged() || (mData == null)) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * The pending load is cancelled first, then the cache is cleared, and then the receiver is
     * unregistered. A later onStartLoading therefore registers a fresh receiver and forces a new
     * load.
     */
    @Override
    public void onReset() {
        onStopLoading();
        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }

        if (mObserver != null) {
            getContext().unregisterReceiver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void onCanceled(ArrayList<SharedVesselModel> data) {
        super.onCanceled(data);
        onReleaseResources(data);
    }

    /**
     * Unbinding here matches the bindService in the constructor. The service connection is kept
     * through stop and reset, and is released only on abandon.
     */
    @Override
    public void onAbandon() {
        getContext().unbindService(mConnection);
        super.onAbandon();
    }

    private void onReleaseResources(ArrayList<SharedVesselModel> data) {
    }

    /**
     * Every matching broadcast only flags the content as changed; the loader itself decides
     * whether to load now or at its next start.
     */
    private class SharedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onContentChanged();
        }
    }
}
