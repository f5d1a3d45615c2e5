/*
 * Tests importing a local map file through the file picker, and browsing and downloading maps from
 * the FTP and HTTP server tabs of the base maps screen. Served files are written under ROOT, which
 * the class's servers serve, and downloads are finished through stubs.Downloads. The static
 * helpers here (navigation, rows, names, the context menu and provider counts) are shared with
 * InstalledMapsJobsTest. tab opens the base maps screen only when needed, rows are built fresh
 * from the list adapter, and each wait polls before a final assert.
 */
package ibc.mobile.aispilot.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.FilePicker;
import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 25-27: importing a local map file and the FTP and HTTP map server tabs (28-29: InstalledMapsJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFilesJobsTest {

    /**
     * Files put here appear on the servers; the path is relative, so it resolves against the
     * working directory of the test run.
     */
    static final File ROOT = new File("target/server-files-t6");

    /**
     * Runs once before the class's tests; the stop comes first so that the start serves this
     * class's ROOT.
     */
    @BeforeClass
    public static void servers() throws Exception {
        // The stand-ins serve the root of their first start: restart them on this class's files.
        stubs.Servers.stop();
        stubs.Servers.start(ROOT);
    }

    @AfterClass
    public static void stopServers() {
        stubs.Servers.stop();
    }

    /** Copies the app's world map (a real mapsforge file) to the given file. */
    static File realMap(File to) throws Exception {
        // Parent folders are made so that any nested target path works, and an existing file is
        // replaced.
        to.getParentFile().mkdirs();
        InputStream in = AppHost.app().getAssets().open("maps/world.map");
        Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        return to;
    }

    static File downloads() {
        // The app's external downloads folder, where downloaded and imported maps are expected to
        // land.
        return AppHost.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /** The main screen as the app starts it; Nautic is there empty, so only installed maps are loaded. */
    static ITripActivity startMain() throws Exception {
        new File(AppHost.app().getFilesDir(), "Nautic").mkdirs();
        return AppHost.startMain(new Intent(AppHost.app(), ITripActivity.class)).get();
    }

    static void drawer(ITripActivity a, int position) {
        ListView list = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // A null view is passed, so the drawer's click handling is relied on to need only the
        // position.
        list.performItemClick(null, position, position);
        AppHost.idle();
    }

    /** Base maps from the left drawer, then the tab with the given tag. */
    static ListFragment tab(ITripActivity a, String tag) {
        BaseMapFragment base = (BaseMapFragment) a.getSupportFragmentManager().findFragmentByTag(ITripActivity.BASE_MAP_FRAGMENT_TAG);
        // The drawer is used only when the base maps screen is absent or hidden, so repeated calls
        // stay on it.
        if (base == null || !base.isVisible()) {
            // Position 4 in the drawer opens the base maps screen.
            drawer(a, 4);
            base = (BaseMapFragment) a.getSupportFragmentManager().findFragmentByTag(ITripActivity.BASE_MAP_FRAGMENT_TAG);
        }
        ((FragmentTabHost) base.getView()).setCurrentTabByTag(tag);
        AppHost.idle();
        return (ListFragment) base.getChildFragmentManager().findFragmentByTag(tag);
    }

    static View row(ListFragment f, int position) {
        // A new view from the adapter rather than the one on screen, so it reflects the adapter's
        // data at the time of the call and later binds do not change it.
        return f.getListAdapter().getView(position, null, f.getListView());
    }

    static List<String> names(ListFragment f) {
        List<String> names = new ArrayList<String>();
        // With no adapter yet the list is empty, which prints as "[]".
        for (int i = 0; f.getListAdapter() != null && i < f.getListAdapter().getCount(); i++) {
            names.add(((TextView) row(f, i).findViewById(R.id.nameView)).getText().toString());
        }
        return names;
    }

    static void waitForNames(final ListFragment f, final String names) throws Exception {
        // The wait result is ignored so that the assert after it shows the names actually listed.
        AppHost.waitFor(() -> names(f).toString().equals(names), 20000);
        assertEquals(names, names(f).toString());
    }

    static void click(ListFragment f, String name) {
        // The name must be in the list; its position and row id go to the click as a real click
        // would give them.
        int position = names(f).indexOf(name);
        f.getListView().performItemClick(row(f, position), position, f.getListAdapter().getItemId(position));
        AppHost.idle();
    }

    /** The context menu item on the row at position, as the list's long press offers it. */
    static void contextItem(ITripActivity a, ListFragment f, int itemId, int position) {
        // The menu info is built directly, so the activity's context menu handler gets the row,
        // position and id without a long press.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(f, position),
                position, f.getListAdapter().getItemId(position));
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        AppHost.idle();
    }

    static int count(android.net.Uri uri, String where, String... args) {
        // A null where clause with no args counts every row in the table.
        Cursor c = AppHost.app().getContentResolver().query(uri, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The size the download dialog shows for the named row; the dialog is then cancelled. */
    static String sizeShown(ITripActivity a, ListFragment f, String name) {
        // Clicking a row opens the download dialog, which is then looked up by its tag.
        click(f, name);
        View dialog = a.getSupportFragmentManager().findFragmentByTag("dialog_map_download").getView();
        String size = ((TextView) dialog.findViewById(R.id.mapSizeView)).getText().toString();
        dialog.findViewById(R.id.cancelButton).performClick();
        AppHost.idle();
        return size;
    }

    /** Downloads the named row from its dialog and lets the host's DownloadManager finish it. */
    static void download(ITripActivity a, ListFragment f, String name) throws Exception {
        click(f, name);
        a.getSupportFragmentManager().findFragmentByTag("dialog_map_download").getView()
                .findViewById(R.id.downloadButton).performClick();
        AppHost.idle();
        // Exactly one pending download is expected to be completed by the host.
        assertEquals(1, stubs.Downloads.complete(a));
        AppHost.idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A file of 1.5 MB (1572864 bytes), listed next to the map. */
    static void bigFile(File f) throws Exception {
        f.getParentFile().mkdirs();
        // 1572864 is 1.5 × 1024 × 1024, which the size column shows as "1.5mb".
        Files.write(f.toPath(), new byte[1572864]);
    }

    @Test
    public void importLocalMapCopiesAValidMapAndRefusesJunk() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        File map = realMap(new File(folder, "coast.map"));
        File junk = new File(folder, "junk.map");
        Files.write(junk.toPath(), "not a map".getBytes("UTF-8"));
        ITripActivity a = startMain();

        // The menu item starts the file picker; its intent is captured as the next started
        // activity and used to build the picker.
        shadowOf(a).clickMenuItem(R.id.action_map_file);
        Intent pick = shadowOf(a).getNextStartedActivity();
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, pick).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.filePickerGrid);
        List<Object> shown = new ArrayList<Object>();
        // The picker's items are collected so that each file can be clicked by its index in the
        // grid.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) shown.add(grid.getAdapter().getItem(i));
        grid.performItemClick(null, shown.indexOf(junk), 0);
        // A file that is not a valid map is refused with a toast, and the picker stays open.
        assertEquals("Archivo de mapa inv\u00e1lido!", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        grid.performItemClick(null, shown.indexOf(map), 0);
        assertTrue(picker.isFinishing());

        // The picker's result is handed back to the main screen as it would be on return.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The import is expected to add the map as shown and already finished (download_id 0), and
        // to copy it to the downloads folder.
        AppHost.waitFor(() -> count(IbcProvider.MAP_URI, "name = ? AND showing = 1 AND download_id = 0", "coast.map") == 1, 10000);
        assertEquals(1, count(IbcProvider.MAP_URI, "name = ? AND showing = 1 AND download_id = 0", "coast.map"));
        assertEquals(map.length(), new File(downloads(), "coast.map").length());
    }

    @Test
    public void ftpTabListsEntersAFolderAndDownloadsAnInstalledMap() throws Exception {
        File maps = new File(ROOT, "pub/Mirrors/download.mapsforge.org/maps");
        // The empty world folder is not expected in the listing, which shows only europe.
        new File(maps, "world").mkdirs();
        File served = realMap(new File(maps, "europe/ftpcoast.map"));
        bigFile(new File(maps, "europe/big.map"));
        ITripActivity a = startMain();

        ListFragment ftp = tab(a, "fragment_map_library_tag");
        waitForNames(ftp, "[europe]");
        click(ftp, "europe");
        // Names are listed in alphabetical order, so ftpcoast.map is row 1.
        waitForNames(ftp, "[big.map, ftpcoast.map]");
        assertEquals("1.5mb", sizeShown(a, ftp, "big.map"));
        // Fetched from the HTTP mirror of the FTP path.
        download(a, ftp, "ftpcoast.map");
        assertEquals(served.length(), new File(downloads(), "ftpcoast.map").length());
        // The list marks the map installed and holds no handle on its file afterwards.
        AppHost.waitFor(() -> text(row(ftp, 1), R.id.updateView).equals("1"), 20000);
        assertEquals("Installed", text(row(ftp, 1), R.id.updateLabelView));
        assertFalse(AppHost.isOpen(new File(downloads(), "ftpcoast.map")));

        waitForNames(tab(a, "fragment_installed_map_tag"), "[ftpcoast.map]");
    }

    @Test
    public void httpTabListsTheSetFolderAndDownloadsAnInstalledMap() throws Exception {
        realMap(new File(ROOT, "maps/sample/first.map"));
        realMap(new File(ROOT, "maps/charts/httpcoast.map"));
        bigFile(new File(ROOT, "maps/charts/big.map"));
        ITripActivity a = startMain();

        ListFragment http = tab(a, "fragment_map_custom_tag");
        // Only first.map is listed before the folder is changed, so the tab starts on the sample
        // folder.
        waitForNames(http, "[first.map]");
        ((TextView) http.getView().findViewById(R.id.folderField)).setText("charts");
        http.getView().findViewById(R.id.refreshButton).performClick();
        // The refresh stores the folder field in the map_server_setting preferences.
        assertEquals("charts", a.getSharedPreferences("map_server_setting", 0).getString("server_folder", null));
        waitForNames(http, "[big.map, httpcoast.map]");
        assertEquals("1.5mb", sizeShown(a, http, "big.map"));
        download(a, http, "httpcoast.map");

        waitForNames(tab(a, "fragment_installed_map_tag"), "[httpcoast.map]");
        assertTrue(new File(downloads(), "httpcoast.map").exists());

        // A download that fails: the row the list showed downloading is shown again as not installed.
        ListFragment again = tab(a, "fragment_map_custom_tag");
        waitForNames(again, "[big.map, httpcoast.map]");
        // Deleting big.map on the server makes its download fail.
        new File(ROOT, "maps/charts/big.map").delete();
        click(again, "big.map");
        a.getSupportFragmentManager().findFragmentByTag("dialog_map_download").getView()
                .findViewById(R.id.downloadButton).performClick();
        AppHost.idle();
        // This row view is kept and rebound below, so one view shows both the state before and the
        // state after the failure.
        View shown = row(again, 0);
        assertEquals("Downloading", text(shown, R.id.updateLabelView));
        // The host completes the download, which fails because the file is gone.
        assertEquals(1, stubs.Downloads.complete(a));
        AppHost.idle();
        // Rebinding the kept view with the adapter's current data shows the row's state after the
        // failure.
        again.getListAdapter().getView(0, shown, again.getListView());
        assertEquals("", text(shown, R.id.updateLabelView));
        assertEquals("0", text(shown, R.id.updateView));
    }
}
