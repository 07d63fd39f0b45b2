/*
 * Checks what a fresh or repeated start of the main screen sets up. On first launch, the database
 * is copied in, three routes are listed and the map opens on its default point and zoom. An
 * unchanged database survives a restart, while one whose stored version is altered is copied
 * again. A database path that cannot be written stops the start with an Error. The remaining tests
 * cover the map-type spinner and the About menu entry opening its texts.
 */
package com.obmetia.utapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class StartTest extends AppTestBase {

    /**
     * Labels are read exactly as the spinner shows them, for example "Main Street (7) " with its
     * trailing space.
     */
    private List<String> routes() {
        Spinner spinner = activity.findViewById(R.id.routespinner);
        List<String> routes = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            routes.add((String) spinner.getItemAtPosition(i));
        }
        return routes;
    }

    @Test
    public void firstStartUnzipsTheDatabaseListsRoutesAndOpensOnTheDefaultPoint() {
        // The activity is only created, without setup or any background work run, so what is
        // checked is the state onCreate leaves.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // A non-empty file at the database path shows the copy happened during onCreate.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("utadata").length() > 0);
        assertEquals("Welcome!", text(R.id.statusText));
        assertEquals(Arrays.asList("Bountiful Loop (460) ", "Center Street (12) ", "Main Street (7) "), routes());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
        LatLng camera = map().getCameraPosition().target;
        // The default point is the same 40.86368 that VehiclesTest later finds saved as savedLat.
        assertEquals(40.86368, camera.latitude, 1e-9);
        assertEquals(-111.84357, camera.longitude, 1e-9);
        assertEquals(10.0f, map().getCameraPosition().zoom, 0);
    }

    @Test
    public void anOutdatedDatabaseIsCopiedAgainAndAnUpToDateOneKept() {
        start();
        String path = activity.getDatabasePath("utadata").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // The route added here survives the next start, which shows an up-to-date database is not
        // copied over.
        db.execSQL("INSERT INTO routes VALUES (9, '99', 'Added Route')");
        db.close();
        start();
        assertTrue(routes().contains("Added Route (99) "));

        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // Changing the stored version marks the file as outdated. The next start copies it again,
        // dropping the added route and leaving three.
        db.execSQL("UPDATE android_metadata SET version = '0'");
        db.close();
        start();
        assertEquals(3, routes().size());
        assertTrue(new File(path).exists());
    }

    @Test
    public void aDatabaseThatCannotBeWrittenStopsTheStart() {
        // a directory where the database file goes: the copy can't write it
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("utadata").mkdirs());
        // The failure escapes create as an Error rather than being handled, so the activity never
        // reaches its map.
        Error error = assertThrows(Error.class, () -> Robolectric.buildActivity(MainActivity.class).create());
        assertEquals("Unable to create internal database", error.getMessage());
    }

    @Test
    public void theMapTypeSpinnerSetsEachType() {
        start();
        Spinner types = activity.findViewById(R.id.spinnermaptype);
        int[] expected = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN};
        // Position 0 comes last because the spinner starts there, so selecting it first would not
        // be a change. Ending on 0 shows normal can be set back.
        for (int pos : new int[] {1, 2, 3, 0}) {
            types.setSelection(pos);
            // The selection callback runs from the main looper, so the map type changes only after
            // this idle.
            idle();
            assertEquals(expected[pos], map().getMapType());
        }
    }

    @Test
    public void aboutOpensAboutActivityWithItsTexts() {
        start();
        // The menu is filled by the activity's own onCreateOptionsMenu, so the About item selected
        // is the one it defines.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_about)));
        // Under Robolectric the started intent is only recorded, so AboutActivity is built from it
        // by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(about.getString(R.string.about), ((TextView) about.findViewById(R.id.aboutView)).getText().toString());
        assertEquals(about.getString(R.string.disclaimer), ((TextView) about.findViewById(R.id.disclaimer)).getText().toString());
    }
}
