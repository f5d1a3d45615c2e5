package ibc.mobile.aispilot.loaders;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.AsyncTaskLoader;

import ibc.mobile.aispilot.models.AisVesselModel;
import ibc.mobile.aispilot.services.LocationService;

import java.util.ArrayList;
import java.util.Map;

/**
 * Loads the AIS vessels held by LocationService, leaving out our own, and reloads whenever
 * BROADCAST_SIGNAL is received.
 */
public class AisLoader extends AsyncTaskLoader<ArrayList<AisVesselModel>> {

    /**
     * The same action is sent when the service connects and is listened for by the receiver, so
     * both ends must use this constant.
     */
    public static final String BROADCAST_SIGNAL = "dataChangeSignal";

    private ArrayList<AisVesselModel> mData;
    private AisBroadcastReceiver mObserver;
    private IntentFilter signalFilter = new IntentFilter();



    private LocationService mService;
    private boolean mBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {

        //called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            // From here on loadInBackground can read the service's AIS map.
            mService = binder.getService();
            mBound = true;

            //We send a signal to the broadcast receiver
            Intent i = new Intent();
            i.setAction(BROADCAST_SIGNAL);
            // A load that ran before binding finished returned an empty list; this broadcast marks
            // the content changed so that load is repeated with the service data.
            getContext().sendBroadcast(i);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    public AisLoader(Context context) {
        super(context);
        signalFilter.addAction(BROADCAST_SIGNAL);
        Intent mLocationServiceIntent = new Intent(context, LocationService.class);
        // Binding is asynchronous: until onServiceConnected runs, mBound stays false and loads
        // return an empty list. The service stays bound until onAbandon.
        getContext().bindService(mLocationServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public ArrayList<AisVesselModel> loadInBackground() {
        ArrayList<AisVesselModel> vessels = new ArrayList<AisVesselModel>();

        // Returns an empty list, never null, while unbound or when the service has no map.
        if (mBound) {
            if (mService.getAisMap() != null) {
                // Every vessel except our own
                for (Map.Entry<Integer, AisVesselModel> e : mService.getAisMap().entrySet()) {
                    // Skips the entry keyed by our own MMSI.
                    if (!(e.getKey().equals(LocationService.getMmsi()))) {
                        e.getValue().updateCPA(mService.getLatitude(), mService.getLongitude(), mService.getBearing(), mService.getSpeed());
                        vessels.add(e.getValue());
                    }
                }
            }
        }
        return vessels;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(ArrayList<AisVesselModel> data) {

        if (isReset()) {
            // The Loader is being reset, so we should stop monitoring for changes.

            // At this point we can release the resources associated with 'data'
            // if needed.
            if (data != null) {
                onReleaseResources(data);
            }
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        ArrayList<AisVesselModel> oldData = mData;
        mData = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }

    /* Runs on the UI thread */
    @Override
    public void onStartLoading() {

        if (mData != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mData);
        }

        // Begin monitoring the underlying data source.
        if (mObserver == null) {
            mObserver = new AisBroadcastReceiver();
            getContext().registerReceiver(mObserver, signalFilter);
        }

        // Loads when nothing is cached yet or when a broadcast arrived while the loader was
        // stopped.
        if (takeContentChanged() || mData == null) {
            // When the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true. If this is ever the case (or if the current data is
            // null), we force a new load.
            forceLoad();
        }
    }

    /* Runs on the UI thread */
    @Override
    public void onStopLoading() {
        // The Loader is in a stopped state, so we should attempt to cancel the
        // current load (if there is one).
        cancelLoad();

        // Note that we leave the observer as is. Loaders in a stopped state
        // should still monitor the data source for changes so that the Loader
        // will know to force a new load if it is ever started again.
    }

    /* Runs on the UI thread */
    @Override
    public void onReset() {
        // Ensure the loader has been stopped.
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

    /* Runs on the UI thread */
    @Override
    public void onCanceled(ArrayList<AisVesselModel> data) {
        // Attempt to cancel the current asynchronous load.
        super.onCanceled(data);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        onReleaseResources(data);
    }

    @Override
    public void onAbandon() {
        // Releases the binding made in the constructor.
        getContext().unbindService(mConnection);
        super.onAbandon();
    }


    /**
     * Helper method to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void onReleaseResources(ArrayList<AisVesselModel> data) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    private class AisBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the loader is started this forces a load; otherwise it sets the flag that
            // onStartLoading reads through takeContentChanged().
            onContentChanged();
        }
    }
}
