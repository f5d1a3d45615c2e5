package ibc.mobile.aispilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ibc.mobile.aispilot.fragments.CheckVersionFragment;
import ibc.mobile.aispilot.fragments.MapFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 1 and 2: the splash start with its init and Continue; the version check of the itrip / funade builds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobTest {

    @Test
    public void splashInitCopiesMapsAndContinueOpensTheMap() throws Exception {
        ITripActivity main = startFromSplash();
        assertTrue(new File(main.getFilesDir(), "Nautic/world.map").length() > 0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment);
        assertNotNull(main.findViewById(R.id.mapView));
    }

    /** The app's start: SplashActivity runs its init until Continue shows, whose click opens the main screen. */
    static ITripActivity startFromSplash() throws Exception {
        SplashActivity splash = splashAfterInit();
        View continueButton = splash.findViewById(R.id.continueButton);
        assertEquals("100%", ((TextView) splash.findViewById(R.id.progressView)).getText().toString());
        continueButton.performClick();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ITripActivity.class.getName(), next.getComponent().getClassName());
        return AppHost.startMain(next).get();
    }

    /** The launcher SplashActivity, with the permissions granted, once its init has shown Continue. */
    private static SplashActivity splashAfterInit() throws Exception {
        AppHost.grantPermissions();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View continueButton = splash.findViewById(R.id.continueButton);
        assertTrue(AppHost.waitFor(() -> continueButton.getVisibility() == View.VISIBLE, 30000));
        return splash;
    }

    @Test
    public void versionCheckAsksForALaterVersionOnly() throws Exception {
        stubs.Servers.start(new File("target/server-files-t1"));
        try {
            // The manifest's version is 12_2026; a later month offers the download, the same month goes on to init.
            stubs.HttpStub.versionName = "01_2027";
            assertEquals(DOWNLOAD_TAG, checkVersion());
            stubs.HttpStub.versionName = "12_2026";
            assertEquals(SplashActivity.FRAGMENT_INIT_TAG, checkVersion());
        } finally {
            stubs.HttpStub.versionName = "01_2000";
        }
    }

    private static final String DOWNLOAD_TAG = "fragment_download_package_dialog";

    @Test
    public void versionCheckAnsweringAfterTheSplashIsClosedIsIgnored() throws Exception {
        stubs.Servers.start(new File("target/server-files-t1"));
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction().add(new CheckVersionFragment(), SplashActivity.FRAGMENT_VERSION_TAG).commitNow();
        // Back while the check runs: the splash finishes, and the check ends after.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        CountDownLatch checked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        AppHost.idle();
    }

    @Test
    public void upgradeIsDownloadedAndRefusedWhenNotSignedAsTheApp() throws Exception {
        File root = new File("target/server-files-t1");
        File served = new File(root, "current/ITrip_12_2026.apk");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), "not signed".getBytes("UTF-8"));
        SplashActivity splash = downloadUpgrade(root);
        View continueButton = splash.findViewById(R.id.continueButton);
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AIS_installer.apk");
        assertTrue(AppHost.waitFor(() -> !downloaded.exists() && splash.getSupportFragmentManager().findFragmentByTag(DOWNLOAD_TAG) == null, 10000));
        assertFalse(splash.isFinishing());
        assertEquals(View.VISIBLE, continueButton.getVisibility());
    }

    @Test
    public void failedUpgradeDownloadEndsAndTheSplashGoesOn() throws Exception {
        File root = new File("target/server-files-t1");
        new File(root, "current/ITrip_12_2026.apk").delete();
        // The server has no package of this version, so the download fails; the splash leaves it and goes on with its init.
        SplashActivity splash = downloadUpgrade(root);
        TextView state = (TextView) splash.findViewById(R.id.iniTextView);
        String initializing = splash.getString(R.string.label_initializing);
        // One task at a time, as the polling posts a progress update on every turn while it runs.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !initializing.equals(state.getText().toString()); ) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(initializing, state.getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.continueButton).getVisibility());
    }

    /** Serves root's files, then the user opens the splash's upgrade and accepts the download; gives the splash once it is fetched. */
    private SplashActivity downloadUpgrade(File root) throws Exception {
        stubs.Servers.stop();
        stubs.Servers.start(root);
        SplashActivity splash = splashAfterInit();
        splash.findViewById(R.id.upgradeButton).performClick();
        AppHost.idle();
        DialogFragment offer = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag(DOWNLOAD_TAG);
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's dismissal enqueues the download; the progress task then polls it until it is fetched.
        DownloadManager dm = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
        for (int i = 0; i < 20 && dm.query(new DownloadManager.Query()).getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, stubs.Downloads.complete(splash));
        return splash;
    }

    /** Runs CheckVersionFragment in SplashActivity as the itrip build does; gives the tag of what its answer opened. */
    private String checkVersion() throws Exception {
        // Without permissions the aispilot splash does not start its own init, so only the check's answer can.
        final FragmentManager fm = Robolectric.buildActivity(SplashActivity.class).setup().get().getSupportFragmentManager();
        fm.beginTransaction().add(new CheckVersionFragment(), SplashActivity.FRAGMENT_VERSION_TAG).commit();
        AppHost.waitFor(() -> fm.findFragmentByTag(DOWNLOAD_TAG) != null
                || fm.findFragmentByTag(SplashActivity.FRAGMENT_INIT_TAG) != null, 10000);
        return fm.findFragmentByTag(DOWNLOAD_TAG) != null ? DOWNLOAD_TAG
                : fm.findFragmentByTag(SplashActivity.FRAGMENT_INIT_TAG) != null ? SplashActivity.FRAGMENT_INIT_TAG : null;
    }
}
