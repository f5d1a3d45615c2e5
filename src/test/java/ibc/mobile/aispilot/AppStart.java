/*
 * Runs the app from the launcher splash to the main screen and prints what each step reached
 * instead of asserting it. It grants permissions, waits on AppHost.waitFor until the splash's
 * Continue shows, prints the fragments, the init text, the copied files and a screenshot, then
 * clicks Continue. The intent that click started is handed to AppHost.startMain, and after five
 * seconds of looper turns and drawing it prints the map's position, its layers and a second
 * screenshot.
 */
package ibc.mobile.aispilot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app in Robolectric the way a device would, from the launcher
 * SplashActivity through its init and Continue to the main screen, and prints what it reached.
 * Not a test of its own: surefire runs it only when asked with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Starts the stub servers with target/server-files as their root before the splash opens,
        // so its start already finds them.
        stubs.Servers.start(new File("target/server-files"));
        AppHost.grantPermissions();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Started " + splash.getLocalClassName());
        final View continueButton = splash.findViewById(R.id.continueButton);
        // Waits up to 60 s for Continue to be visible; the result is ignored, so the printing goes
        // on even when the init has not ended.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return continueButton.getVisibility() == View.VISIBLE;
            }
        }, 60000);
        for (Fragment f : splash.getSupportFragmentManager().getFragments()) {
            System.out.println("Fragment " + f.getClass().getSimpleName() + " (" + f.getTag() + ")");
        }
        System.out.println("Init: " + ((TextView) splash.findViewById(R.id.progressView)).getText()
                + " " + ((TextView) splash.findViewById(R.id.iniTextView)).getText());
        // The Nautic folder in the app's files directory is where the listing looks for what the
        // init copied; list() gives null when the folder is missing, printed as "null".
        File nautic = new File(splash.getFilesDir(), "Nautic");
        System.out.println("Copied to " + nautic + ": " + java.util.Arrays.toString(nautic.list()));
        System.out.println("Screen: " + AppHost.screenshot(splash, "splash.png"));

        continueButton.performClick();
        // The intent the Continue click started; if the click starts nothing this is null and the
        // next line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Continue starts " + next.getComponent().getShortClassName());
        ActivityController<ITripActivity> main = AppHost.startMain(next);
        // The map's tiles are drawn by mapsforge's own threads: give them real time.
        AppHost.waitFor(new Callable<Boolean>() {
            // The condition is never true, so waitFor spends the whole 5000 ms idling the main
            // looper and drawing the shown screen on each turn.
            public Boolean call() {
                return false;
            }
        }, 5000);
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            System.out.println("Fragment " + f.getClass().getSimpleName() + " (" + f.getTag() + ")");
        }
        // The cast assumes the main screen shows the map fragment, whose layout holds
        // R.id.mapView.
        MapView mapView = (MapView) main.get().findViewById(R.id.mapView);
        System.out.println("Map at " + mapView.getModel().mapViewPosition.getMapPosition() + ", layers:");
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            System.out.println("  " + layer.getClass().getName());
        }
        // The file goes to target/main.png next to target/splash.png.
        System.out.println("Screen: " + AppHost.screenshot(main.get(), "main.png"));
    }
}
