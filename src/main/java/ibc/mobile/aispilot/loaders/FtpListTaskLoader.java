package ibc.mobile.aispilot.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;

import ibc.mobile.aispilot.utils.FTPFileHolder;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists one directory on an FTP server below BASE_DIRECTORY, sorted by name. A broadcast carrying
 * CURRENT_DIRECTORY moves into a subdirectory or up one level.
 */
public class FtpListTaskLoader extends AsyncTaskLoader<List<FTPFileHolder>> {

    public static final String BROADCAST_FTP_LIST_SIGNAL = "ftpListChangeSignal";
    public static final String CURRENT_DIRECTORY = "currentDirectory";

    /**
     * Collator orders names by the default locale's rules, not by raw character codes.
     */
    public static final Comparator<FTPFileHolder> ALPHA_COMPARATOR = new Comparator<FTPFileHolder>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(FTPFileHolder object1, FTPFileHolder object2) {
            return sCollator.compare(object1.getFTPFile().getName(), object2.getFTPFile().getName());
        }
    };
    private static final String BASE_DIRECTORY = "pub/Mirrors/download.mapsforge.org/maps";
    private IntentFilter signalFilter = new IntentFilter();
    private FtpListBroadcastReceiver mObserver;

    List<FTPFileHolder> ftpFiles;

    /**
     * Relative to BASE_DIRECTORY: "" is the base, and each level adds "/name", for example "" then
     * "/europe" then "/europe/germany".
     */
    private String currentDirectory = "";



    public FtpListTaskLoader(Context context) {
        super(context);
        signalFilter.addAction(BROADCAST_FTP_LIST_SIGNAL);
    }

    public String getCurrentDirectory() {
        synchronized (currentDirectory) {
            return BASE_DIRECTORY + currentDirectory;
        }
    }

    @Override
    public List<FTPFileHolder> loadInBackground() {

        List<FTPFileHolder> fl = new ArrayList<FTPFileHolder>();
        FTPClient client = new FTPClient();
        try {
            client.connect("ftp-stud.hs-esslingen.de");
            client.login("anonymous", "ftp4j");
            // BASE_DIRECTORY has no leading "/", so this path is resolved from the directory the
            // login leaves the client in.
            client.changeDirectory(BASE_DIRECTORY + currentDirectory);
            FTPFile[] files = client.list();
            for (FTPFile file : files) {
                // Entries named "world" are never listed.
                if (!file.getName().equals("world")) {
                    // Each holder carries its full path, for example BASE_DIRECTORY + "/europe" +
                    // "/" + name.
                    fl.add(new FTPFileHolder(file, BASE_DIRECTORY + currentDirectory + "/" + file.getName()));
                }
            }

            client.disconnect(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Closes a connection left open by a failed login, directory change or listing.
            try {
                client.disconnect(false);
            } catch (Exception e) {
            }
        }

        // Runs after the try block, so partial results are sorted as well.
        Collections.sort(fl, ALPHA_COMPARATOR);
        return fl;
    }

    @Override
    public void deliverResult(List<FTPFileHolder> ftpFiles) {
        if (isReset()) {
            // The Loader is being reset, so we should stop monitoring for changes.

            // At this point we can release the resources associated with 'data'
            // if needed.
            if (ftpFiles != null) {
                onReleaseResources(ftpFiles);
            }
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        List<FTPFileHolder> oldData = this.ftpFiles;
        this.ftpFiles = ftpFiles;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(ftpFiles);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }


    @Override
    protected void onStartLoading() {
        if (ftpFiles != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(ftpFiles);
        }

        // Begin monitoring the underlying data source.
        if (mObserver == null) {
            mObserver = new FtpListBroadcastReceiver();
            getContext().registerReceiver(mObserver,signalFilter);
        }

        // Loads when nothing is cached yet or when a change was signalled while the loader was
        // stopped.
        if (takeContentChanged() || ftpFiles == null) {
            // When the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true. If this is ever the case (or if the current data is
            // null), we force a new load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Note that we leave the observer as is. Loaders in a stopped state
        // should still monitor the data source for changes so that the Loader
        // will know to force a new load if it is ever started again.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<FTPFileHolder> ftpFiles) {
        // Attempt to cancel the current asynchronous load.
        super.onCanceled(ftpFiles);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        onReleaseResources(ftpFiles);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // Cancels any load still running.
        onStopLoading();

        // At this point we can release the resources associated with 'ftpFiles'.
        if (ftpFiles != null) {
            onReleaseResources(ftpFiles);
            ftpFiles = null;
        }

        // The Loader is being reset, so we should stop monitoring for changes.
        if (mObserver != null) {
            // The receiver is registered in onStartLoading and unregistered only here, so stopping
            // alone keeps listening for navigation.
            getContext().unregisterReceiver(mObserver);
            mObserver  = null;
        }
    }

    /**
     * Helper method to take care of releasing resources associated with an
     * actively loaded data set.
     */
    protected void onReleaseResources(List<FTPFileHolder> ftpFiles) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    private class FtpListBroadcastReceiver extends BroadcastReceiver{
        /**
         * Moves into the named subdirectory, or one level up for "..",
         * and triggers a reload.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra keeps the directory unchanged and only triggers a
            // reload.
            if (intent.hasExtra(CURRENT_DIRECTORY)) {
                String s = intent.getStringExtra(CURRENT_DIRECTORY);
                // Any value other than ".." is appended as a subdirectory name, unchecked.
                if (!(s.equals(".."))) {
                    currentDirectory += "/" + s;
                } else {
                    // At the base (""), ".." does nothing, so navigation never goes above
                    // BASE_DIRECTORY.
                    if (!(currentDirectory.equals(""))) {
                        int p = currentDirectory.lastIndexOf("/");
                        if (p != -1) {
                            // Drops the last level: "/europe/germany" becomes "/europe", and
                            // "/europe" becomes "".
                            currentDirectory = currentDirectory.substring(0, p);
                        }
                    }
                }
            }
            // Reloads even when the directory did not change.
            onContentChanged();
        }
    }

}
