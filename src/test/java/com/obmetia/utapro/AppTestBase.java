/*
 * Before each test, this writes a vehicles file, starts a SIRI server that reads it, stores the
 * server's address in the app's preferences and sends AsyncTask work to a paused executor. After
 * each test, it stops the server, deletes the file and restores the default time zone. Tests drive
 * the activity through start, fetch, refresh and chooseRoute, where each fetch runs queued
 * background work between two idles of the main looper. They read the map, markers, texts and
 * styled columns through the remaining helpers.
 */
package com.obmetia.utapro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import siri.SiriServer;

/** Starts the SIRI replacement on 127.0.0.1 and MainActivity as Robolectric runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * These positions follow the spinner's order, which StartTest expects as Bountiful Loop,
     * Center Street, Main Street.
     */
    static final int BOUNTIFUL = 0, CENTER = 1, MAIN = 2; // spinner positions of routes 460, 12, 7
    SiriServer siri;
    Path vehicleFile;
    /**
     * Requests wait here until fetch runs them, so each test chooses when they go out. refresh
     * polls it to detect a newly queued request.
     */
    PausedExecutorService background = new PausedExecutorService();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The zone is captured when the test object is made, so localTime can change the default and
     * stopService can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startService() throws Exception {
        vehicleFile = Files.createTempFile("vehicles", ".csv");
        // Each line holds route, vehicle number, latitude, longitude, bearing and speed, as
        // VehiclesTest reads them back: UTA_1101 at 40.848 with 12.4 mph, heading north at bearing
        // 0. Two vehicles are on route 7 and one on route 12.
        vehicles("7,1101,40.848,-111.8805,0,12.4", "7,1102,40.879,-111.8795,180,27.86", "12,1201,40.87,-111.892,90,18");
        siri = new SiriServer(vehicleFile, 0);
        // The address is saved before any activity is created, so the first fetches of start go to
        // this server.
        prefs().edit().putString("serviceAddress", siri.address()).commit();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopService() throws Exception {
        siri.stop();
        Files.deleteIfExists(vehicleFile);
        TimeZone.setDefault(zone);
    }

    /**
     * This overwrites the whole file. VehiclesTest rewrites it mid-test and expects the next
     * refresh to show the new list.
     */
    void vehicles(String... lines) throws Exception {
        Files.write(vehicleFile, Arrays.asList(lines));
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("FileName", Context.MODE_PRIVATE);
    }

    /** A whole start: created, shown, the first fetches answered. */
    MainActivity start() {
        // A second start in one test first pauses, stops and destroys the earlier activity. The
        // new one then begins from whatever the old one saved, as after a real restart.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // setup takes the activity through create, start, resume and visible, so the map and
        // spinners exist before fetch runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fetch();
        return activity;
    }

    /** Lets the pending fetches run and their answers reach the screen. */
    void fetch() {
        // The first idle lets main-thread work queue its fetches, runAll performs them, and the
        // second idle delivers their results to the views.
        idle();
        background.runAll();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void seconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Advances the clock a second at a time until the refresh asks again; gives the seconds taken. */
    int refresh() {
        // Each one-second step lets delayed main-looper work fire. The first step after which a
        // task is waiting marks the refresh, and its count is returned. For example, 6 means the
        // refresh asked for data 6 s after this call began.
        for (int s = 1; s <= 30; s++) {
            seconds(1);
            if (background.hasQueuedTasks()) {
                fetch();
                return s;
            }
        }
        throw new AssertionError("no refresh in 30 s");
    }

    void chooseRoute(int position) {
        ((Spinner) activity.findViewById(R.id.routespinner)).setSelection(position);
        fetch();
    }

    GoogleMap map() {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The vehicle markers (true) or the stop pins (false) now on the map. */
    List<Marker> markers(boolean vehicles) {
        List<Marker> found = new ArrayList<Marker>();
        for (Marker marker : map().getMarkers()) {
            // Vehicle markers are told apart by the UTA_ prefix the parser puts before each
            // VehicleRef; any other marker counts as a stop pin.
            if (marker.getTitle().startsWith("UTA_") == vehicles) {
                found.add(marker);
            }
        }
        return found;
    }

    Marker marker(String title) {
        for (Marker marker : map().getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A vehicle marker's image is turned when its left side, low down, is coloured. */
    static boolean turned(Marker vehicle) {
        // Reading a pixel needs the icon drawn into a real bitmap, which this class's NATIVE
        // graphics mode provides.
        return Color.alpha(vehicle.getIcon().getBitmap().getPixel(4, 25)) != 0;
    }

    static int centreColour(Marker vehicle) {
        Bitmap icon = vehicle.getIcon().getBitmap();
        // The centre pixel carries the speed colour that VehiclesTest checks: red, blue or white.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    /** Sets the local time of day (to the minute) by choosing the default time zone. */
    static void localTime(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The offset is the wanted local minute of the day minus the current UTC minute, kept in 0
        // to 1439 by the double modulo, because Java's % keeps a negative dividend's sign. For
        // 12:20 wanted at 19:45 UTC, 740 − 1185 = −445, (−445 % 1440 + 1440) % 1440 = 995, giving
        // GMT+16:35.
        int offset = ((hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    /** The lines of a column, each marked "*" when shown at normal size or "-" when small. */
    static List<String> lines(TextView column) {
        // The column's text must be Spanned, or this cast throws; the size spans are read from it
        // below.
        Spanned text = (Spanned) column.getText();
        List<String> lines = new ArrayList<String>();
        int start = 0;
        // The −1 limit keeps trailing empty pieces. They are skipped from the result but still
        // advance start.
        for (String line : text.toString().split("\n", -1)) {
            // A line counts as small when any RelativeSizeSpan lies within or touches its
            // character range.
            boolean small = text.getSpans(start, start + line.length(), RelativeSizeSpan.class).length > 0;
            if (!line.trim().isEmpty()) {
                lines.add((small ? "- " : "* ") + line.trim());
            }
            // The +1 accounts for the newline the split removed, so start stays at the next line's
            // offset in the full text.
            start += line.length() + 1;
        }
        return lines;
    }
}
