package ibc.mobile.aispilot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.services.LocationService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the start command and the tests: what Android itself does on a device (granted permissions,
 * binding LocationService, running the main looper while background work finishes, drawing the screen).
 */
public class AppHost {

    /** The activity on the screen (of this test's application): waitFor draws its window on every turn, as a device's display does. */
    public static Activity shown;

    /** The application whose content provider app() has put in place. */
    private static Application providerApp;

    /**
     * This test's application. Its first call in a test also puts this test's content provider in place. Robolectric
     * keeps providers in a static map, cleared after each test and filled on first use with the application of that
     * moment; a background task of the test before (the map's ShowRoutesTask, say) that queries after the clearing puts
     * that test's provider, and its database, back in the map, and this test would use it. Holding the map's lock
     * waits for such a query.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != providerApp) {
            Object providers = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "providers");
            synchronized (providers) {
                Robolectric.setupContentProvider(IbcProvider.class);
            }
            providerApp = app;
        }
        return app;
    }

    /** The user grants the permissions the app asks for at start. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    }

    /** Creates LocationService and hands its binder to whoever binds it, as Android would. */
    public static LocationService bindLocationService() {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        ComponentName name = new ComponentName(app(), LocationService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(app(), LocationService.class)));
        return service;
    }

    /** Whether this JVM holds the file open (Linux: /proc/self/fd). */
    public static boolean isOpen(File f) throws Exception {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(f.getCanonicalFile())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper (and its due delayed tasks) until the condition holds or the time is out. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (shown != null && shown.getApplication() == app()) {
                draw(shown);
            }
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given milliseconds pass on the main looper's clock. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Starts the main screen with LocationService bound; the activity adds its first fragment itself. */
    public static ActivityController<ITripActivity> startMain(Intent intent) throws Exception {
        grantPermissions();
        bindLocationService();
        ActivityController<ITripActivity> c = Robolectric.buildActivity(ITripActivity.class, intent).setup();
        shown = c.get();
        idle();
        return c;
    }

    /** Draws the activity's window as the display would; the map's frame buffer waits for that. */
    public static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String fileName) throws Exception {
        File file = new File("target", fileName);
        FileOutputStream out = new FileOutputStream(file);
        draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
