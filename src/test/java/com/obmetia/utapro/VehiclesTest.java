/*
 * Checks the live vehicles on the map. Markers for the chosen route's vehicles carry speed
 * snippets, a colour by speed band and an image turned by heading, and each refresh replaces them.
 * The tests also cover the progress bar between refreshes and the banner that failed fetches raise
 * and successes clear. Further tests check malformed answers, the parser itself, a remembered
 * selected vehicle, redraws on map taps and camera moves, pause and resume, and GPS fixes. Vehicle
 * data comes from the file the server reads, rewritten through vehicles; a plain HttpServer serves
 * a broken answer where one is needed.
 */
package com.obmetia.utapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import siri.SiriServer;

public class VehiclesTest extends AppTestBase {

    @Test
    public void choosingARouteDrawsItsVehiclesAndTheRefreshReplacesThem() throws Exception {
        start();
        chooseRoute(MAIN);
        // The last request the server saw names route 7, the route just chosen.
        assertEquals("7", siri.routesAsked().get(siri.routesAsked().size() - 1));
        Marker slow = marker("UTA_1101"), middle = marker("UTA_1102");
        assertEquals("12.4 mph", slow.getSnippet());
        // A speed of 27.86 is shown to one decimal, as 27.9 mph.
        assertEquals("27.9 mph", middle.getSnippet());
        // Below 20 mph a vehicle is red and from 20 to below 40 it is blue;
        // speedColoursChangeAt20And40Mph checks the bounds.
        assertEquals(Color.rgb(220, 20, 20), centreColour(slow));
        assertEquals(Color.rgb(20, 60, 220), centreColour(middle));
        assertEquals(40.848, slow.getPosition().latitude, 1e-5);
        assertTrue(turned(slow)); // heading north: the south-pointing image turned round
        assertFalse(turned(middle)); // heading south

        // After the rewrite, 1101 and 1102 are gone and 1103 runs on route 7 at 44 mph.
        vehicles("7,1103,40.895,-111.88,175,44.0", "12,1201,40.87,-111.892,90,18");
        refresh();
        seconds(5);
        int progress = ((ProgressBar) activity.findViewById(R.id.updateBar)).getProgress();
        // Five seconds into the wait, the bar is expected near half of its 100 steps; the 40 to 60
        // range allows for timing.
        assertTrue(progress + " of 100", progress >= 40 && progress <= 60);
        int asked = siri.routesAsked().size();
        int waited = 5 + refresh(); // more than the 10 s refresh interval after the last fetch
        // Either 11 or 12 seconds is accepted, so the check does not depend on where within a
        // second the timer was set.
        assertTrue(waited + " s", waited == 11 || waited == 12);
        assertEquals(asked + 1, siri.routesAsked().size());
        // Only 1103 is left on route 7, so the refresh replaced the old markers rather than adding
        // to them.
        assertEquals(1, markers(true).size());
        // 44 mph is at least 40, so the marker is white.
        assertEquals(Color.WHITE, centreColour(marker("UTA_1103")));

        int before = siri.routesAsked().size();
        chooseRoute(CENTER);
        // Every request after the switch asks for route 12; none goes out for route 7 any more.
        assertEquals(Collections.nCopies(siri.routesAsked().size() - before, "12"),
                siri.routesAsked().subList(before, siri.routesAsked().size()));
        assertEquals("UTA_1201", markers(true).get(0).getTitle());
    }

    @Test
    public void speedColoursChangeAt20And40Mph() throws Exception {
        // Each pair sits just below and at a bound: 19.99 and 20, then 39.99 and 40.
        vehicles("7,1,40.85,-111.88,0,19.99", "7,2,40.86,-111.88,0,20", "7,3,40.87,-111.88,0,39.99", "7,4,40.88,-111.88,0,40");
        start();
        chooseRoute(MAIN);
        int red = Color.rgb(220, 20, 20), blue = Color.rgb(20, 60, 220);
        // So 20 is already blue and 40 already white: each band starts at its lower bound.
        assertEquals(Arrays.asList(red, blue, blue, Color.WHITE), Arrays.asList(centreColour(marker("UTA_1")),
                centreColour(marker("UTA_2")), centreColour(marker("UTA_3")), centreColour(marker("UTA_4"))));
    }

    /** The banner's laid-out height, then its text and background when it has any. */
    private String banner() {
        // The idle lets layout finish, so the height read is the laid-out one.
        idle();
        TextView error = activity.findViewById(R.id.errorText);
        if (error.getText().length() == 0) {
            // "0px" means the banner has no text and takes no space.
            return error.getHeight() + "px";
        }
        // The background is shown as ARGB hex: ffffff00 for yellow, ffff0000 for red.
        return error.getHeight() + "px " + error.getText() + "/" + Integer.toHexString(((ColorDrawable) error.getBackground()).getColor());
    }

    @Test
    public void failedFetchesRaiseTheBannerAndSuccessesClearIt() throws Exception {
        start(); // two fetches succeed
        siri.stop();
        // The first failure only changes the status line; the banner stays collapsed.
        refresh();
        assertEquals("UTA Service Not Available.", text(R.id.statusText));
        assertEquals("0px", banner());
        refresh();
        // A second failure in a row raises the yellow banner.
        assertEquals("30px UTA System is currently unreliable. /ffffff00", banner());
        // Failures three to ten follow, and after the tenth the banner turns red.
        for (int i = 3; i <= 10; i++) {
            refresh();
        }
        assertEquals("30px UTA System is not responding./ffff0000", banner());

        // A new server gets a new address. The next fetch reaches it, so the address is taken from
        // the preferences again rather than kept from the start.
        siri = new SiriServer(vehicleFile, 0);
        prefs().edit().putString("serviceAddress", siri.address()).commit();
        refresh();
        assertEquals("", text(R.id.statusText));
        // One success after ten failures clears the status line but leaves the yellow banner up.
        assertEquals("30px UTA System is currently unreliable. /ffffff00", banner());
        // Successes two to eight keep it yellow; the ninth clears it.
        for (int i = 2; i <= 8; i++) {
            refresh();
        }
        assertEquals("30px UTA System is currently unreliable. /ffffff00", banner());
        refresh();
        assertEquals("0px", banner());
    }

    @Test
    public void aMalformedAnswerDrawsNoVehicles() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reports below.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // The body stops inside unclosed elements, so parsing fails and the parser gives an
            // empty list.
            byte[] body = "<Siri><VehicleActivity><MonitoredVehicleJourney>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            prefs().edit().putString("serviceAddress", "http://127.0.0.1:" + broken.getAddress().getPort()).commit();
            start();
            chooseRoute(MAIN);
            assertEquals(0, markers(true).size());
            // The stop pins are drawn even when the vehicle answer could not be read.
            assertEquals(5, markers(false).size());
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void parserReadsEveryVehicleNoneOrNothingFromABrokenAnswer() {
        // The elements are in the SIRI namespace, and the parser matches them by local name, so
        // the prefix-free names still match.
        String head = "<Siri xmlns=\"http://www.siri.org.uk/siri\"><VehicleMonitoringDelivery>";
        String journey = "<VehicleActivity><MonitoredVehicleJourney><LineRef>7</LineRef><VehicleRef>%s</VehicleRef>"
                + "<VehicleLocation><Longitude>-111.9</Longitude><Latitude>40.5</Latitude></VehicleLocation>"
                + "<MonitoredCall><Extensions><Speed>99</Speed></Extensions></MonitoredCall>"
                + "<Extensions><Bearing>%s</Bearing><Speed>%s</Speed></Extensions></MonitoredVehicleJourney></VehicleActivity>";
        String tail = "</VehicleMonitoringDelivery></Siri>";
        List<Vehicle> two = SAXXMLParser.parse(head + String.format(journey, "11", "90", "12.5")
                + String.format(journey, "12", "270", "41") + tail);
        assertEquals(2, two.size());
        assertEquals("UTA_11", two.get(0).getVehicleName());
        assertEquals(40.5f, two.get(0).getLatitude(), 0);
        assertEquals(-111.9f, two.get(0).getLongitude(), 0);
        assertEquals(90f, two.get(0).getBearing(), 0);
        assertEquals(12.5f, two.get(0).getSpeed(), 0);
        assertEquals("UTA_12", two.get(1).getVehicleName());
        assertEquals(41f, two.get(1).getSpeed(), 0);
        // An answer without any VehicleActivity gives an empty list.
        assertEquals(0, SAXXMLParser.parse(head + tail).size());
        // The unclosed document throws at its end. The list is cleared even though one complete
        // vehicle had been read before the error.
        assertEquals(0, SAXXMLParser.parse(head + String.format(journey, "11", "90", "12.5")).size());
    }

    @Test
    public void aTappedVehicleIsRememberedAndItsWindowReopens() {
        start();
        chooseRoute(MAIN);
        map().performMarkerClick(marker("UTA_1101"));
        // Tapping a vehicle saves its marker title under selectedVehicle.
        assertEquals("UTA_1101", prefs().getString("selectedVehicle", null));
        assertTrue(marker("UTA_1101").isInfoWindowShown());
        // Vehicles use the map's default window of title and snippet, unlike the custom window of
        // stop pins.
        assertNull(map().getInfoWindowView()); // the plain title and snippet
        map().performInfoWindowClick();
        // Clicking a vehicle's window starts no activity, unlike a stop's.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refresh draws new markers, and the remembered vehicle's window is opened again on
        // its new marker only.
        refresh();
        assertTrue(marker("UTA_1101").isInfoWindowShown());
        assertFalse(marker("UTA_1102").isInfoWindowShown());
    }

    @Test
    public void mapTapRedrawsAndCameraChangesTurnVehiclesAndAreSaved() {
        start();
        chooseRoute(MAIN);
        // A tap redraws everything, and the counts stay as before rather than doubling.
        map().performMapClick(new LatLng(40.86, -111.88));
        assertEquals(1, map().getPolylines().size());
        assertEquals(5, markers(false).size());
        assertEquals(2, markers(true).size());
        // The camera is still on the default point, and the tap saves it as savedLat.
        assertEquals("40.86368", prefs().getString("savedLat", null).substring(0, 8));

        assertTrue(turned(marker("UTA_1101")));
        // Turning the camera to bearing 180 changes how the vehicle's image is drawn, so the
        // north-heading vehicle is no longer turned.
        map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(40.87, -111.88), 13, 0, 180)));
        assertFalse(turned(marker("UTA_1101")));
        assertEquals(2, markers(true).size());
        // The zoom is saved as a string, 13 as "13.0".
        assertEquals("13.0", prefs().getString("savedZoom", null));

        // The restart restores both the saved camera and the saved route, so route 7's two
        // vehicles return.
        start();
        assertEquals(40.87, map().getCameraPosition().target.latitude, 1e-5);
        assertEquals(13, map().getCameraPosition().zoom, 0);
        assertEquals(2, markers(true).size()); // route 7 again
    }

    @Test
    public void pauseStopsTheRefreshAndSavesTheCameraResumeRestartsIt() {
        start();
        chooseRoute(MAIN);
        // savedLat is removed first, so the check below shows that pause itself writes it.
        prefs().edit().remove("savedLat").commit();
        controller.pause();
        assertEquals("40.86368", prefs().getString("savedLat", "").substring(0, 8));
        int asked = siri.routesAsked().size();
        // Thirty seconds with nothing queued shows that pause stopped the refresh timer.
        seconds(30);
        assertFalse(background.hasQueuedTasks());
        // Resuming sends exactly one new request.
        controller.resume();
        fetch();
        assertEquals(asked + 1, siri.routesAsked().size());
    }

    @Test
    public void gpsFixesReachTheMapsMyLocation() {
        LocationManager locations = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before start, so it is already on when the activity starts.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        assertNull(map().getMyLocation());
        // Without a fix, the camera still opens on the default point.
        assertEquals(40.86368, map().getCameraPosition().target.latitude, 1e-9);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7608);
        fix.setLongitude(-111.891);
        shadowOf(locations).simulateLocation(fix);
        // The idle delivers the simulated fix to its listener on the main looper before the map is
        // read.
        idle();
        assertEquals(40.7608, map().getMyLocation().getLatitude(), 1e-9);
    }
}
