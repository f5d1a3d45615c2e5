/*
 * Tests the installed maps tab and the tile packs tab of the base maps screen, reusing the
 * navigation and list helpers of MapFilesJobsTest. Rows go straight into the provider as already
 * downloaded. The test then toggles showing and checks the effect on the map's vector layer or on
 * the tile store folder, and finally uninstalls through the row's context menu. A tile pack is a
 * zip whose entries are copied into the tile store when it is shown, and its file name carries the
 * base map type.
 */
package ibc.mobile.aispilot.fragments;

import static ibc.mobile.aispilot.fragments.MapFilesJobsTest.contextItem;
import static ibc.mobile.aispilot.fragments.MapFilesJobsTest.count;
import static ibc.mobile.aispilot.fragments.MapFilesJobsTest.downloads;
import static ibc.mobile.aispilot.fragments.MapFilesJobsTest.drawer;
import static ibc.mobile.aispilot.fragments.MapFilesJobsTest.realMap;
import static ibc.mobile.aispilot.fragments.MapFilesJobsTest.row;
import static ibc.mobile.aispilot.fragments.MapFilesJobsTest.startMain;
import static ibc.mobile.aispilot.fragments.MapFilesJobsTest.tab;
import static ibc.mobile.aispilot.fragments.MapFilesJobsTest.waitForNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.utils.Constants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.view.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 28-29: the installed maps tab and the tile packs tab of the base maps screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstalledMapsJobsTest {

    /** A downloaded map or tile pack: its row, already finished (download_id 0). */
    static void insert(Uri table, File file, int showing) {
        // The row takes the file's own name and length, so the tab lists that name and its size.
        ContentValues v = new ContentValues();
        v.put("name", file.getName());
        v.put("size", file.length());
        v.put("stamp", "2024-03-05");
        v.put("downloaded", 1);
        v.put("download_id", 0);
        v.put("showing", showing);
        AppHost.app().getContentResolver().insert(table, v);
    }

    /** The maps the map screen (left drawer, Map) loads into its vector layer. */
    static MapDataStore loadedMaps(ITripActivity a) {
        // Drawer position 0 switches to the map screen and leaves the base maps screen, so callers
        // fetch their tab again after this.
        drawer(a, 0);
        MapView mapView = (MapView) a.getSupportFragmentManager().findFragmentByTag(ITripActivity.MAP_FRAGMENT_TAG)
                .getView().findViewById(R.id.mapView);
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            // The first TileRendererLayer found is used; null is returned when the layer list has
            // none.
            if (layer instanceof TileRendererLayer) return ((TileRendererLayer) layer).getMapDataStore();
        }
        return null;
    }

    @Test
    public void installedMapsHideShowAndUninstall() throws Exception {
        File map = realMap(new File(downloads(), "installed.map"));
        insert(IbcProvider.MAP_URI, map, 1);
        ITripActivity a = startMain();
        // The map was inserted with showing 1, so the vector layer holds data and has a bounding
        // box.
        assertNotNull(loadedMaps(a).boundingBox());

        // The row starts shown, so the first click hides it (showing 0, no bounding box) and the
        // second click shows it again.
        for (int showing : new int[]{0, 1}) {
            // Fetched again on each turn, because loadedMaps left the base maps screen.
            ListFragment installed = tab(a, "fragment_installed_map_tag");
            waitForNames(installed, "[installed.map]");
            row(installed, 0).findViewById(R.id.showView).performClick();
            assertEquals(1, count(IbcProvider.MAP_URI, "showing = ?", Integer.toString(showing)));
            assertEquals(showing == 1, loadedMaps(a).boundingBox() != null);
        }

        ListFragment installed = tab(a, "fragment_installed_map_tag");
        waitForNames(installed, "[installed.map]");
        // Uninstall is expected to delete the file as well as the provider row.
        contextItem(a, installed, R.id.action_uninstall_map, 0);
        assertFalse(map.exists());
        assertEquals(0, count(IbcProvider.MAP_URI, null));
        waitForNames(installed, "[]");
    }

    /** The eye button of the pack, then the confirm button of the clear / swap dialog. */
    static void showAndConfirm(ITripActivity a, ListFragment packs) {
        // The same eye button both shows and hides a pack, and either way a confirm dialog comes
        // up first; it is found by its tag.
        row(packs, 0).findViewById(R.id.showView).performClick();
        AppHost.idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(ITripActivity.CONFIRM_CLEAR_SWAP_DIALOG_TAG);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    static boolean shows(ListFragment packs, String sizeLabel, int showing) {
        // Only the first row is read, so callers insert a single pack.
        Cursor c = (Cursor) packs.getListAdapter().getItem(0);
        // Both the tile count label and the row's showing column must match.
        return sizeLabel.equals(((TextView) packs.getView().findViewById(R.id.tileCountView)).getText().toString())
                && c.getInt(c.getColumnIndexOrThrow("showing")) == showing;
    }

    @Test
    public void tilePackSwapsIntoTheTileStoreClearsKeepsItsTypeAndUninstalls() throws Exception {
        // A stale tile with another zoom and image type, used to show that a swap empties the
        // store before copying.
        final File stale = new File(Constants.TILESTORES_FOLDER, "4/1/1.jpg");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[7]);
        File zip = new File(downloads(), "chart.png.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Files only, no folder entries (as java.util.zip and zip -D write them).
        for (String entry : new String[]{"5/16/10.png", "5/16/11.png", "5/17/10.png"}) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(new byte[10]);
        }
        out.close();
        insert(IbcProvider.TILEMAP_URI, zip, 0);
        ITripActivity a = startMain();
        final ListFragment packs = tab(a, "fragment_zips_map_tag");
        waitForNames(packs, "[chart.png.zip]");

        // Swap: the store holds only the pack's tiles, and the pack's PNG type is kept.
        showAndConfirm(a, packs);
        // Three 10-byte entries give 30 bytes, shown as "30.0 B".
        AppHost.waitFor(() -> shows(packs, "30.0 B", 1), 10000);
        assertTrue(shows(packs, "30.0 B", 1));
        assertTrue(new File(Constants.TILESTORES_FOLDER, "5/17/10.png").exists());
        assertFalse(stale.exists());
        // The pack's name ends in .png.zip, and the flag is expected to be true after the swap. It
        // is read with a default of false, so only a written true passes.
        assertTrue(a.getSharedPreferences("baseMapSetting", 0).getBoolean("baseMapType", false));
        packs.getView().findViewById(R.id.jpgTypeRadio).performClick();
        // Read with a default of true, so the assert passes only if false was written.
        assertFalse(a.getSharedPreferences("baseMapSetting", 0).getBoolean("baseMapType", true));

        // Hide: only clears the store.
        showAndConfirm(a, packs);
        // After hiding, the store is empty, so the label reads zero bytes and showing is 0.
        AppHost.waitFor(() -> shows(packs, "0.0 B", 0), 10000);
        assertTrue(shows(packs, "0.0 B", 0));
        // No subfolders may remain either, since File.list counts folders as well as files.
        assertEquals(0, new File(Constants.TILESTORES_FOLDER).list().length);

        contextItem(a, packs, R.id.action_uninstall_zip, 0);
        assertFalse(zip.exists());
        assertEquals(0, count(IbcProvider.TILEMAP_URI, null));
    }
}
