package ibc.mobile.aispilot.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.AsyncTaskLoader;

import ibc.mobile.aispilot.utils.HttpFileHolder;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

/**
 * Lists one directory from an HTTP endpoint that answers with JSON holding a "files" array whose
 * entries have name, type, modified and size. The starting folder comes from the shared
 * preferences.
 */
public class HttpListTaskLoader extends AsyncTaskLoader<List<HttpFileHolder>> {

    public static final String BROADCAST_HTTP_LIST_SIGNAL = "httpListChangeSignal";

    public static final String CURRENT_DIRECTORY = "currentDirectory";
    public static final String ROOT_FOLDER = "rootFolder";

    public static final Comparator<HttpFileHolder> ALPHA_COMPARATOR = new Comparator<HttpFileHolder>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(HttpFileHolder object1, HttpFileHolder object2) {
            return sCollator.compare(object1.getName(), object2.getName());
        }
    };
    /**
     * The current directory is appended URL-encoded, "/" kept, for example "/sample/sub" gives
     * "...list.php?f=/sample/sub" and "/my maps" gives "...list.php?f=/my%20maps".
     */
    private static final String BASE_DIRECTORY = "http://files.example/list.php?f=";
    private IntentFilter signalFilter = new IntentFilter();
    private HttpListBroadcastReceiver mObserver;

    private PreferencesFacade mapServerPrefs;
    List<HttpFileHolder> httpFiles;

    /**
     * Always starts with "/"; the constructor replaces it with the folder from the preferences.
     */
    private String currentDirectory = "/sample";

    public HttpListTaskLoader(Context context) {
        super(context);
        signalFilter.addAction(BROADCAST_HTTP_LIST_SIGNAL);
        // The folder is read from the "map_server_setting" preferences under key "server_folder",
        // with "sample" as the default.
        mapServerPrefs = new AndroidPreferences(context.getSharedPreferences("map_server_setting", Context.MODE_PRIVATE));
        resetCurrentDirectory();
    }

    public void resetCurrentDirectory() {
        // For example, a stored folder "maps" gives "/maps". This only sets the field; it does not
        // start a reload.
        currentDirectory = "/" + mapServerPrefs.getString("server_folder", "sample");
    }

    public String getCurrentDirectory() {
        synchronized (currentDirectory) {
            return BASE_DIRECTORY + currentDirectory;
        }
    }

    @Override
    public List<HttpFileHolder> loadInBackground() {

        HttpClient client = new DefaultHttpClient();
        List<HttpFileHolder> fl = new ArrayList<HttpFileHolder>();
        try {
            HttpGet request = new HttpGet(BASE_DIRECTORY + Uri.encode(currentDirectory, "/"));


            HttpResponse response = client.execute(request);
            StatusLine statusLine = response.getStatusLine();
            // Only 200 is accepted; for any other status the content stream is closed so the
            // connection is released, and the exception thrown is caught below.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                // Decoded with the platform default charset.
                String output = out.toString();

                JSONObject result = new JSONObject(output);
                JSONArray jsonArray = result.getJSONArray("files");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // The path drops the leading "/", for example "/sample" and "a.map" give
                    // "sample/a.map". Every field is read as a string and parsed: type as int,
                    // modified as epoch milliseconds, size as long.
                    HttpFileHolder f = new HttpFileHolder(
                            currentDirectory.substring(1) + "/" + obj.getString("name"),
                            obj.getString("name"),
                            Integer.parseInt(obj.getString("type")),
                            new Date(Long.parseLong(obj.getString("modified"))),
                            Long.parseLong(obj.getString("size"))
                    );
                    fl.add(f);
                }

            } else {
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Collections.sort(fl, ALPHA_COMPARATOR);
        return fl;
    }

    @Override
    public void deliverResult(List<HttpFileHolder> httpFiles) {
        if (isReset()) {
            // The Loader is being reset, so we should stop monitoring for changes.

            // At this point we can release the resources associated with 'data'
            // if needed.
            if (httpFiles != null) {
                onReleaseResources(httpFiles);
            }
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        List<HttpFileHolder> oldData = this.httpFiles;
        this.httpFiles = httpFiles;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(httpFiles);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }


    @Override
    protected void onStartLoading() {
        if (httpFiles != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(httpFiles);
        }

        // Begin monitoring the underlying data source.
        if (mObserver == null) {
            mObserver = new HttpListBroadcastReceiver();
            getContext().registerReceiver(mObserver, signalFilter);
        }

        // Loads when nothing is cached yet or when a change was signalled while the loader was
        // stopped.
        if (takeContentChanged() || httpFiles == null) {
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
    public void onCanceled(List<HttpFileHolder> httpFiles) {
        // Attempt to cancel the current asynchronous load.
        super.onCanceled(httpFiles);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        onReleaseResources(httpFiles);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // Cancels any load still running.
        onStopLoading();

        // At this point we can release the resources associated with 'httpFiles'.
        if (httpFiles != null) {
            onReleaseResources(httpFiles);
            httpFiles = null;
        }

        // The Loader is being reset, so we should stop monitoring for changes.
        if (mObserver != null) {
            // The receiver is registered in onStartLoading and unregistered only here, so stopping
            // alone keeps listening for navigation.
            getContext().unregisterReceiver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Helper method to take care of releasing resources associated with an
     * actively loaded data set.
     */
    protected void onReleaseResources(List<HttpFileHolder> httpFiles) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    private class HttpListTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            String output = null;
            try {
                HttpGet request = new HttpGet(params[0]);

                HttpResponse response = client.execute(request);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    output = out.toString();
                } else {
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException ex) {
            }
            return output;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject result = new JSONObject(s);
                JSONArray jsonArray = result.getJSONArray("files");

                List<HttpFileHolder> flist = new ArrayList<HttpFileHolder>();
                HttpFileHolder f;
                for(int i =0; i<jsonArray.length();i++)
                {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    f = new HttpFileHolder(
                            "http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/" + obj.getString("name"),
                             obj.getString("name"),
                             Integer.parseInt(obj.getString("type")),
                            (Integer.parseInt(obj.getString("type"))==0)?new Date(Long.parseLong(obj.getString("modified"))):null,
                            Long.parseLong(obj.getString("size")));
                    flist.add(f);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }


        }
    }

    private class HttpListBroadcastReceiver extends BroadcastReceiver {
        /**
         * Moves into the named subdirectory, or one level up for ".." unless
         * already at the configured server folder, and triggers a reload.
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
                if (!(s.equals(".."))) {
                    currentDirectory += "/" + s;
                } else {
                    // ".." stops at the configured server folder, read again on each call. With
                    // folder "sample", "/sample/x" goes back to "/sample", and ".." at "/sample"
                    // is ignored.
                    if (!(currentDirectory.equals("/" + mapServerPrefs.getString("server_folder", "sample")))) {
                        int p = currentDirectory.lastIndexOf("/");
                        if (p != -1) {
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
