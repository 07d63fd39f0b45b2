/*
 * Runs the app's start once and prints what the main screen then holds: the status line, the route
 * list with the selected entry starred, the camera, the points of each route line and each
 * marker's title, snippet and position. Before the activity is built, the server's address is
 * written to the preferences and AsyncTask work is routed into a paused executor. After setup,
 * that work is run by hand and the main looper idled, so the first answers reach the views before
 * anything is read. Nothing is asserted; the output is for reading.
 */
package com.obmetia.utapro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import siri.SiriServer;

/**
 * The app's start as its host here runs it (see README): the SIRI replacement from stubs/ on
 * 127.0.0.1, MainActivity built by Robolectric with the service address pointed at it, then
 * what the main screen shows. Run with: mvn -q test -Dtest=ShowMainScreen
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {

    @Test
    public void show() throws Exception {
        SiriServer siri = new SiriServer(Paths.get("stubs/siri/vehicles.csv"), 0);
        try {
            // This is written before the activity exists, so the fetches queued while it is set up
            // already use this server's address.
            RuntimeEnvironment.getApplication().getSharedPreferences("FileName", Context.MODE_PRIVATE)
                    .edit().putString("serviceAddress", siri.address()).commit();
            // Background work waits in this executor instead of running at once, so it goes out at
            // a known point below.
            PausedExecutorService background = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(background);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // This runs the queued fetches. The idle after it delivers their results, which are
            // posted back to the main thread; without it, the printout would show the screen as it
            // was before any answer.
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();

            Spinner routes = activity.findViewById(R.id.routespinner);
            GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
            System.out.println("SIRI service: " + siri.address() + SiriServer.PATH);
            System.out.println("Status line: \"" + ((TextView) activity.findViewById(R.id.statusText)).getText() + "\"");
            System.out.println("Routes:");
            for (int i = 0; i < routes.getCount(); i++) {
                // The route the spinner has selected is marked with an asterisk, so a restored or
                // default choice can be seen.
                System.out.println((i == routes.getSelectedItemPosition() ? "  * " : "    ") + routes.getItemAtPosition(i));
            }
            LatLng camera = map.getCameraPosition().target;
            System.out.println("Camera: " + camera.latitude + "," + camera.longitude + " zoom " + map.getCameraPosition().zoom);
            // Each route line prints on one line as its points in drawing order, as
            // latitude,longitude pairs.
            for (PolylineOptions line : map.getPolylines()) {
                StringBuilder points = new StringBuilder();
                for (LatLng point : line.getPoints()) {
                    points.append(" ").append(point.latitude).append(",").append(point.longitude);
                }
                System.out.println("Route line:" + points);
            }
            System.out.println("Markers:");
            for (Marker marker : map.getMarkers()) {
                System.out.println("  " + marker.getTitle() + " | " + marker.getSnippet() + " @ "
                        + marker.getPosition().latitude + "," + marker.getPosition().longitude);
            }
        } finally {
            // This is in finally, so the server is stopped even when a step above throws.
            siri.stop();
        }
    }
}
