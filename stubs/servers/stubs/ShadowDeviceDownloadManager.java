package stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stands in for the device's DownloadManager sizes under Robolectric (src/test/resources/robolectric.properties
 * names it for the tests and the start command): a request not yet fetched reports a total size of -1, as a
 * device does until the size is known, not 0; and the size columns read with getInt give the sizes, as on a
 * device, where Robolectric's cursor gives 0. Downloads.complete sets the real sizes.
 */
@Implements(DownloadManager.class)
public class ShadowDeviceDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        ((ShadowRequest) Shadow.extract(request)).setTotalSize(-1);
        return super.enqueue(request);
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
            }
        };
    }

    @Resetter
    public static void reset() {
        ShadowDownloadManager.reset();
    }
}
