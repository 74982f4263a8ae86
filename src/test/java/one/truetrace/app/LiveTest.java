/*
 * Tests the live tracking screen. It covers the vehicle spinner and its details, the map markers
 * and trails, periodic polling of positions, and keeping the chosen vehicle across reloads. It
 * also checks the error and stale handling of DeviceListTask replies, the route-point filters and
 * marker animation. Tasks are built directly with the activity's positionToken to feed chosen
 * replies.
 */
package one.truetrace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.Spinner;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;

import app.ui.DeviceListTask;
import app.ui.Vehicle;
import stub.MapStandIn;

public class LiveTest extends AppTestCase {
    long positionRequests() {
        // Only exact matches count, so other requests sent to the same path are ignored.
        return site.requests.stream().filter(r -> r.equals("GET /api/device/positions")).count();
    }

    @Test
    public void showsTheVehiclesAndFollowsTheChosenOne() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        Spinner spinner = (Spinner) view("device_spinner");
        assertEquals(3, spinner.getCount());
        assertEquals("TT-1003", spinner.getItemAtPosition(2));
        assertTrue(text("device_details").startsWith("Camion 1\nEn ligne"));
        assertEquals("Codes\n2 defaut", text("card_codes"));
        assertEquals("Compte\nMarie Tremblay", text("account_overview"));
        MapStandIn map = device.map;
        // There are two markers, though the spinner lists three vehicles.
        assertEquals(2, map.markers.size());
        assertEquals("Fourgon 2", map.markers.get(1).title);

        long polled = positionRequests();
        // Waiting a second lets the polling timer fire at least once more.
        run("wait 1000");
        assertTrue(positionRequests() > polled);
        // The newest polyline is the chosen vehicle's trail, and polling has grown it past ten
        // points.
        MapStandIn.PolylineRecord trail = map.polylines.get(map.polylines.size() - 1);
        assertFalse(trail.removed);
        assertTrue(trail.points.size() > 10);

        run("pick device_spinner 1");
        assertEquals(12, activity.selectedDeviceId);
        // The choice is also written to preferences under "selected_device_id", which is what lets
        // it survive a restart.
        assertEquals(12, activity.prefs.getInt("selected_device_id", -1));
        assertTrue(text("device_details").startsWith("Fourgon 2\nHors ligne"));
        assertEquals(map.markers.get(1).position, map.target);
        assertEquals("Fourgon 2 / Hors ligne - 0 km/h - moteur arrete", map.markers.get(1).infoWindow);
        // Choosing another vehicle removes the previous trail.
        assertTrue(trail.removed);

        polled = positionRequests();
        // A manual refresh sends exactly one positions request and keeps the chosen vehicle.
        run("tap refresh_button");
        assertEquals(polled + 1, positionRequests());
        assertEquals(12, activity.selectedDeviceIdValue());
    }

    @Test
    public void choiceIsKeptAcrossAReloadAndARestart() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        run("pick device_spinner 2", "wait 1000");
        assertEquals(13, activity.selectedDeviceIdValue());

        // "launch" builds the activity again, and the choice is read back from preferences.
        run("launch");
        assertEquals(13, activity.selectedDeviceIdValue());
        assertEquals("TT-1003", ((Spinner) view("device_spinner")).getSelectedItem());
    }

    @Test
    public void errorStatesOfThePositionsReply() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        // "{devices" is malformed JSON, giving the parse error; 500 gives the connection error; 0
        // gives the startup error and sets startupFailed; 401 goes back to sign-in and drops the
        // cookies.
        new DeviceListTask(activity, activity.positionToken, 200, "{devices").run();
        assertEquals(activity.getString(R.string.error_parse), text("header_title"));
        new DeviceListTask(activity, activity.positionToken, 500, "").run();
        assertEquals(activity.getString(R.string.error_connection_failed), text("header_title"));
        new DeviceListTask(activity, activity.positionToken, 0, "").run();
        assertEquals(activity.getString(R.string.history_startup_error), text("header_title"));
        assertTrue(activity.startupFailed);
        new DeviceListTask(activity, activity.positionToken, 401, "").run();
        assertNotNull(view("login_email"));
        assertFalse(activity.apiClient.hasValidCookies());
    }

    @Test
    public void staleAndPausedRepliesAreDropped() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        // A token one behind the current one marks the reply as stale, so the header keeps its
        // device count.
        new DeviceListTask(activity, activity.positionToken - 1, 500, "").run();
        assertEquals(activity.getString(R.string.status_device_count, 3), text("header_title"));
        // While the activity is paused, even a reply with the current token is ignored.
        device.controller.pause();
        new DeviceListTask(activity, activity.positionToken, 500, "").run();
        assertEquals(activity.getString(R.string.status_device_count, 3), text("header_title"));
    }

    @Test
    public void routePointFilters() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        // The route is emptied first so only the points added here count.
        activity.routePoints.clear();
        activity.addRoutePoint(new LatLng(45.5, -73.5));
        activity.addRoutePoint(new LatLng(45.50004, -73.5));   // about 4 m: jitter
        activity.addRoutePoint(new LatLng(45.7, -73.5));       // about 22 km: outlier
        activity.addRoutePoint(new LatLng(45.501, -73.5));     // about 110 m: kept
        // Only the first point and the 110 m one remain.
        assertEquals(2, activity.routePoints.size());
        // Steps of 0.0002 degrees, about 22 m, pass both filters. The 2 kept points plus 520 new
        // ones make 522. A cap of 500 drops the 22 oldest: both earlier points and i = 1..20. The
        // head is therefore the i = 21 point.
        for (int i = 1; i <= 520; i++) activity.addRoutePoint(new LatLng(45.501 + i * 0.0002, -73.5));
        assertEquals(500, activity.routePoints.size());
        assertEquals(45.501 + 21 * 0.0002, activity.routePoints.get(0).latitude, 1e-9);
    }

    @Test
    public void markerMovesAnimateAndJitterJumps() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        // Polling is stopped so that a new reply cannot overwrite the coordinates set by hand
        // below.
        activity.cancelRefresh();
        Vehicle truck = activity.devices.get(0);
        Marker marker = activity.deviceMarkers.get(truck.vehicleId);
        LatLng start = marker.getPosition();

        truck.latitude = start.latitude + 0.00001;   // about 1 m
        activity.updateMarkers();
        // A move of about 1 m is applied at once with no animator, and an online vehicle's marker
        // is green.
        assertEquals(truck.latitude, marker.getPosition().latitude, 1e-9);
        assertTrue(activity.markerAnimators.isEmpty());
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, device.map.markers.get(0).hue, 0);

        truck.lastSignal = "2026-01-01 00:00:00";    // the vehicle went offline
        truck.latitude = start.latitude + 0.001;     // about 110 m
        activity.updateMarkers();
        assertEquals(1, activity.markerAnimators.size());
        // Five seconds of main-looper time let the animation finish. The marker then ends on the
        // target, and the finished animator is removed from the map.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(truck.latitude, marker.getPosition().latitude, 1e-9);
        assertTrue(activity.markerAnimators.isEmpty());
        assertEquals(BitmapDescriptorFactory.HUE_AZURE, device.map.markers.get(0).hue, 0);
    }
}
