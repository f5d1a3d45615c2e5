package stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stands in for the host's part of Android's DownloadManager under Robolectric, where enqueue only
 * records the request: fetches each recorded, not yet finished request's URI from the stand-in
 * servers into its destination file, sets its status and sizes, and sends ACTION_DOWNLOAD_COMPLETE
 * with its id. The caller then idles the main looper so the receivers run.
 */
public class Downloads {

    /** Completes every pending request; returns how many were handled. */
    public static int complete(Context context) throws IOException {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadow.extract(dm);
        Cursor c = dm.query(new DownloadManager.Query());
        int n = 0;
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            ShadowDownloadManager.ShadowRequest r = Shadow.extract(shadow.getRequest(id));
            if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
            if (conn.getResponseCode() == 200) {
                File dest = new File(r.getDestination().getPath());
                dest.getParentFile().mkdirs();
                InputStream in = conn.getInputStream();
                Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                in.close();
                r.setTotalSize(dest.length());
                r.setBytesSoFar(dest.length());
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            conn.disconnect();
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            n++;
        }
        c.close();
        return n;
    }
}
