/*
 * Checks what a chosen route shows. Choosing a route draws its line and stop pins, saves the
 * choice and restores it on restart. A stop's info window shows today's departures around the next
 * one and caches them per stop and route. The tests also cover stops with no service,
 * one-direction routes, the schedule screen opened from the window for today or a picked date, and
 * calendar dates that remove or add service. sql edits the database directly to show when an
 * answer comes from a cache. localTime sets the clock, so departures are chosen against a known
 * time.
 */
package com.obmetia.utapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StopsTest extends AppTestBase {
    /**
     * These are the headsigns of the two directions, each with the leading space that separates it
     * from the time in a column line.
     */
    private static final String NORTH = " To Main St & 500 N", SOUTH = " To Main St & 500 S";

    /**
     * This edits the activity's copy of the database; each call opens and closes its own
     * connection.
     */
    private void sql(String statement) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("utadata").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(statement);
        db.close();
    }

    /** Taps a stop pin and gives its info window's two columns, or null for a hidden column. */
    private List<List<String>> tapStop(String title) {
        // The click opens the stop's custom info window, whose two columns are read from the view
        // the map returns.
        map().performMarkerClick(marker(title));
        View window = map().getInfoWindowView();
        List<List<String>> columns = new ArrayList<List<String>>();
        for (int id : new int[] {R.id.tbl_txt1, R.id.tbl_txt2}) {
            TextView column = window.findViewById(id);
            // A hidden column becomes null, so expectations can state that a direction has nothing
            // to show.
            columns.add(column.getVisibility() == View.VISIBLE ? lines(column) : null);
        }
        return columns;
    }

    @Test
    public void choosingARouteDrawsItsLineAndStopsAndIsRestored() {
        start();
        // With nothing saved yet, the first spinner entry, route 460, is shown, and it has three
        // stops.
        assertEquals(3, markers(false).size()); // route 460 at the first start
        chooseRoute(MAIN);
        assertEquals(MAIN, prefs().getInt("displayedRoute", -1));
        assertEquals(1, map().getPolylines().size());
        List<Double> lats = new ArrayList<Double>();
        for (LatLng point : map().getPolylines().get(0).getPoints()) {
            // Rounding to three decimals keeps float error out of the comparison; for example,
            // 40.85499 becomes 40.855.
            lats.add(Math.round(point.latitude * 1000) / 1000.0);
        }
        assertEquals(Arrays.asList(40.84, 40.855, 40.87, 40.885, 40.9), lats);
        List<String> stops = new ArrayList<String>();
        for (Marker stop : markers(false)) {
            stops.add(stop.getTitle() + " / " + stop.getSnippet());
            assertEquals(R.drawable.stoppin, stop.getIcon().getResourceId());
        }
        // The pins come in route order from south to north, with the stop name as title and its
        // description as snippet.
        assertEquals(Arrays.asList("Main St & 500 S / Main Street at 500 South", "Main St & 250 S / Main Street at 250 South",
                "Central Station / Main Street at Center Street", "Main St & 250 N / Main Street at 250 North",
                "Main St & 500 N / Main Street at 500 North"), stops);

        chooseRoute(CENTER);
        // The route's shape rows are deleted while another route is shown. Returning to route 7
        // still draws five points, so its shape is kept from the first load.
        sql("DELETE FROM route_shapes WHERE route_short_name = '7'");
        chooseRoute(MAIN);
        assertEquals(5, map().getPolylines().get(0).getPoints().size()); // from the cache

        // After a restart, the route comes back from the saved displayedRoute position, and so do
        // its five stop pins.
        start();
        assertEquals(MAIN, ((Spinner) activity.findViewById(R.id.routespinner)).getSelectedItemPosition());
        assertEquals(5, markers(false).size());
    }

    @Test
    public void aStopShowsTodaysDeparturesAroundTheNextOneAndCachesThem() {
        // At 12:20, with departures at :08 and :38, the next one is 12:38. It is shown full size
        // with the two before it and the two after it small: 11:38 to 1:38.
        localTime(12, 20);
        start();
        chooseRoute(MAIN);
        List<List<String>> columns = tapStop("Central Station");
        assertEquals(Arrays.asList("* Central Station", "- 11:38 AM" + NORTH, "- 12:08 PM" + NORTH, "* 12:38 PM" + NORTH,
                "- 1:08 PM" + NORTH, "- 1:38 PM" + NORTH), columns.get(0));
        assertEquals(Arrays.asList("* Central Station", "- 11:38 AM" + SOUTH, "- 12:08 PM" + SOUTH, "* 12:38 PM" + SOUTH,
                "- 1:08 PM" + SOUTH, "- 1:38 PM" + SOUTH), columns.get(1));

        // This deletes the stop times Central Station (stop 1000) had. Tapping it again gives the
        // same columns, so its answer came from the cache.
        sql("DELETE FROM stop_times WHERE stop_id IN ('1000', '104')");
        assertEquals(columns, tapStop("Central Station")); // cached for this stop and route
        // Stop times that are read fresh find nothing after the deletion, so one "No Service
        // Today" line shows and the second column is hidden.
        assertEquals(Arrays.asList(Arrays.asList("* Main St & 500 N", "* No Service Today"), null), tapStop("Main St & 500 N"));
        chooseRoute(CENTER);
        // The same stop under route 12 misses the cache kept for route 7, so it is read again and
        // finds no departures left.
        assertEquals(Arrays.asList(Arrays.asList("* Central Station", "* No Service Today"), null), tapStop("Central Station"));
    }

    @Test
    public void theDepartureWindowAtTheStartAndEndOfTheDayAndForOneDirection() {
        // At 3:00 the next departure is the day's first, 5:08 AM, so nothing precedes it and only
        // the two after it follow, small.
        localTime(3, 0);
        start();
        chooseRoute(MAIN);
        assertEquals(Arrays.asList("* Central Station", "* 5:08 AM" + NORTH, "- 5:38 AM" + NORTH, "- 6:08 AM" + NORTH),
                tapStop("Central Station").get(0));
        // With only the clock moved and no restart, the window is chosen again against the new
        // time. At 23:50 nothing is left, so the last two departures show small and none is
        // highlighted.
        localTime(23, 50);
        assertEquals(Arrays.asList("* Central Station", "- 11:08 PM" + SOUTH, "- 11:38 PM" + SOUTH),
                tapStop("Central Station").get(1));
        chooseRoute(BOUNTIFUL);
        List<List<String>> loop = tapStop("Hillside Dr");
        // The loop route runs one direction only, so its second column is hidden.
        assertEquals(null, loop.get(1));
        assertEquals(Arrays.asList("- 11:04 PM To Orchard Dr", "- 11:34 PM To Orchard Dr"), loop.get(0).subList(1, 3));
    }

    /**
     * Set by the schedule test and read by column and pickDate.
     */
    private ScheduleActivity schedule;

    private List<String> column(int id) {
        return lines((TextView) schedule.findViewById(id));
    }

    private void pickDate(int year, int month, int day) {
        schedule.findViewById(R.id.pickDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as in DatePicker, so 11 means December and 0 means January.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the date set by the positive button reach the header and the columns.
        idle();
    }

    @Test
    public void aStopsWindowOpensItsScheduleForTodayOrAPickedDate() {
        localTime(12, 20);
        start();
        chooseRoute(MAIN);
        map().performMarkerClick(marker("Central Station"));
        map().performInfoWindowClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), intent.getComponent().getClassName());
        // The extras carry the tapped stop's id and the route's short name, not spinner positions.
        assertEquals("1000", intent.getStringExtra("theStop"));
        assertEquals("7", intent.getStringExtra("displayedRoute"));
        schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();

        // new Date() is formatted in the default zone, which localTime set, so "today" follows the
        // moved clock.
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        assertEquals("Schedule for " + today, ((TextView) schedule.findViewById(R.id.datetxt)).getText().toString());
        List<String> coming = column(R.id.tbl_txt1);
        // 39 lines are the header plus 38 departures every 30 minutes from 5:08 AM to 11:38 PM.
        // The one at index n is 5:08 plus (n−1)×30 minutes, so index 16 is 12:38 PM.
        assertEquals(39, coming.size());
        assertEquals(Arrays.asList("* Coming:", "- 5:08 AM" + NORTH, "- 5:38 AM" + NORTH), coming.subList(0, 3));
        assertEquals(Arrays.asList("- 9:38 AM" + NORTH, "- 10:08 AM" + NORTH), coming.subList(10, 12));
        // Only the next departure after 12:20 is full size in the full-day schedule as well.
        assertEquals("* 12:38 PM" + NORTH, coming.get(16));
        assertEquals("- 11:38 PM" + NORTH, coming.get(38));
        assertEquals("* Going:", column(R.id.tbl_txt2).get(0));
        assertEquals("* 12:38 PM" + SOUTH, column(R.id.tbl_txt2).get(16));

        // For a date other than today, the header carries a warning and no departure is
        // highlighted, so 12:38 PM stays small.
        pickDate(2028, 11, 18); // a Monday
        assertEquals("Schedule for 12/18/2028\n(THIS IS NOT TODAY'S SCHEDULE)",
                ((TextView) schedule.findViewById(R.id.datetxt)).getText().toString());
        assertEquals("- 12:38 PM" + NORTH, column(R.id.tbl_txt1).get(16));
        pickDate(2029, 0, 1); // weekday service removed, nothing added
        // With no departures, the first column shows "NO SERVICE" and the second is hidden.
        assertEquals(Arrays.asList("* Coming:", "* NO SERVICE"), column(R.id.tbl_txt1));
        assertFalse(schedule.findViewById(R.id.tbl_txt2).getVisibility() == View.VISIBLE);
    }

    @Test
    public void calendarDatesRemoveAndAddServices() {
        start();
        // The helper is queried directly with dates as yyyyMMdd, outside any screen.
        DataBaseHelper db = new DataBaseHelper(activity);
        List<DepartureTimeData> friday = db.getDepartureTimeData("7", "1000", "20281222");
        // 76 is the 38 weekday departures in each of the two directions.
        assertEquals(76, friday.size());
        assertEquals("To Main St & 500 N", friday.get(0).getHeadsign());
        List<DepartureTimeData> christmas = db.getDepartureTimeData("7", "1000", "20281225");
        // On the holiday, only the 22 added departures remain, so the added service replaces the
        // regular one instead of joining it.
        assertEquals(22, christmas.size());
        for (DepartureTimeData departure : christmas) {
            assertTrue(departure.getHeadsign().startsWith("Holiday to "));
        }
        assertEquals("08:08:00", christmas.get(0).getTheTime());
        // The direction-0 departures come before those of direction 1 in the returned list.
        assertEquals("0", christmas.get(0).getDirection());
        assertEquals("1", christmas.get(21).getDirection());
        // A date whose service is removed with nothing added gives an empty list rather than null.
        assertEquals(0, db.getDepartureTimeData("7", "1000", "20290101").size());
    }
}
