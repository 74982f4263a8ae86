/*
 * Signs in, opens the trips screen with scripted commands, then checks both what is shown and the
 * list requests the site recorded. Covered here are the preset and custom periods, switching
 * devices, replaying one trip on the recorded map, CSV export through the document picker, and the
 * tokens that make late replies meant for an earlier screen or trip be ignored.
 */
package one.truetrace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import app.ui.TripReplayTask;
import app.ui.ViewUpdateTask;
import stub.MapStandIn;

public class TripsTest extends AppTestCase {
    String lastTripsRequest() {
        // The scan runs from the end, so the newest list request is returned; null if none was
        // made.
        for (int i = site.requests.size() - 1; i >= 0; i--) {
            if (site.requests.get(i).startsWith("GET /api/trips?action=list")) return site.requests.get(i);
        }
        return null;
    }

    MainActivity openTrips() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        run("tap nav_trips");
        return activity;
    }

    @Test
    public void periodsListTheTripsWithTheirSummary() throws Exception {
        openTrips();
        String today = MainActivity.formatDate(0, "yyyy-MM-dd");
        // The default period is the last seven days, today - 6 at 00:00:00 through today at
        // 23:59:59. In the query the space is encoded as + and the colon as %3A.
        assertTrue(lastTripsRequest().endsWith("&from=" + MainActivity.formatDate(-6, "yyyy-MM-dd") + "+00%3A00%3A00&to=" + today + "+23%3A59%3A59"));
        assertEquals("Trajets\n4", text("trips_count"));
        assertEquals(4, ((LinearLayout) view("trips_list")).getChildCount());
        // Four trips give eight live markers, since each trip has both a start marker and an
        // arrival marker.
        assertEquals(8, device.map.markers.stream().filter(m -> !m.removed && (m.title.startsWith("Trajet #") || m.title.startsWith("Arrivee #"))).count());

        run("tap trips_yesterday");
        String yesterday = MainActivity.formatDate(-1, "yyyy-MM-dd");
        assertTrue(lastTripsRequest().endsWith("&from=" + yesterday + "+00%3A00%3A00&to=" + yesterday + "+23%3A59%3A59"));
        assertEquals("Camion 1\nRapport d'hier", text("trips_title"));
        run("tap trips_today");
        assertTrue(lastTripsRequest().endsWith("&from=" + today + "+00%3A00%3A00&to=" + today + "+23%3A59%3A59"));
        run("tap trips_30_days");
        assertTrue(lastTripsRequest().contains("&from=" + MainActivity.formatDate(-29, "yyyy-MM-dd") + "+00%3A00%3A00"));
        assertEquals("Camion 1\nRapport des 30 derniers jours", text("trips_title"));

        // The device at index 2 has no trips, so the count drops to 0 and the empty message shows.
        run("pick device_spinner 2");
        assertEquals("Trajets\n0", text("trips_count"));
        assertEquals("Aucun trajet trouve pour cette periode.", text("trips_empty"));
    }

    @Test
    public void customPeriodKeepsItsThirtyOneDayCeiling() throws Exception {
        openTrips();
        // Counting both ends, this range covers 32 days, one over the ceiling, so a toast refuses
        // it and no from date is kept.
        run("tap trips_custom", "date 2026-11-20", "date 2026-12-21");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Choisissez une période de 31 jours maximum"));
        assertNull(activity.tripFromDate);

        // Ending one day earlier makes 31 days, which is accepted and requested from start of day
        // to end of day.
        run("tap trips_custom", "date 2026-11-20", "date 2026-12-20");
        assertEquals("2026-11-20", activity.tripFromDate);
        assertTrue(lastTripsRequest().endsWith("&from=2026-11-20+00%3A00%3A00&to=2026-12-20+23%3A59%3A59"));
        // An end date before the start is dropped without changing the kept range.
        run("tap trips_custom", "date 2026-12-10", "date 2026-12-09");
        assertEquals("2026-11-20", activity.tripFromDate);
    }

    @Test
    public void aTripIsReplayedToItsEnd() throws Exception {
        openTrips();
        MapStandIn map = device.map;
        run("pick trips_list 0");
        assertTrue(shown("replay_panel"));
        // The 101 positions are drawn as 100 segments, one between each consecutive pair, and the
        // map switches to satellite view.
        assertEquals(101, activity.replayPositions.size());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType);
        assertEquals(100, map.polylines.stream().filter(line -> !line.removed).count());

        // The first step comes at once, then one every 650 / 5 ms.
        run("tap replay_play", "wait 650");
        // Traced: the immediate step gives index 1, then steps at 130, 260, 390, 520 and 650 ms
        // bring it to 6.
        assertEquals(6, activity.replayIndex);
        assertEquals("Pause", text("replay_play"));
        run("seek replay_seek 500");
        // The seek bar runs 0..1000 across positions 0..100, so 500 maps to index 50; a drag also
        // pauses playback.
        assertEquals(50, activity.replayIndex);
        assertFalse(activity.replayPlaying);

        run("tap replay_play", "wait 10000");
        // Playback stops on the last position, the button goes back to ">" and the bar ends at its
        // maximum.
        assertEquals(100, activity.replayIndex);
        assertFalse(activity.replayPlaying);
        assertEquals(">", text("replay_play"));
        assertEquals(1000, ((android.widget.SeekBar) view("replay_seek")).getProgress());
        MapStandIn.MarkerRecord replay = map.markers.get(map.markers.size() - 1);
        assertEquals("Replay", replay.title);
        assertEquals(activity.replayPositions.get(100).getDouble("lat"), replay.position.latitude, 1e-9);

        run("tap satellite_switch");
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);
        // The satellite choice is saved, so false here shows that the switch both changed the map
        // and stored the change.
        assertFalse(activity.prefs.getBoolean("trip_map_satellite", true));
        run("tap replay_restart");
        assertEquals(0, activity.replayIndex);
    }

    @Test
    public void exportsTheListedTripsAsCsv() throws Exception {
        openTrips();
        run("tap trips_export");
        Intent picker = Shadows.shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/csv", picker.getType());

        File file = new File(Files.createTempDirectory("export").toFile(), "trajets.csv");
        run("file " + file);
        // After splitting on newlines with the trailing empty string dropped, there are 6 lines:
        // the quoted title, one more line, then one row per trip starting at lines[2], numbered
        // from 1.
        String[] lines = Files.readString(file.toPath()).split("\n");
        assertEquals("\"Rapport des 7 derniers jours\"", lines[0]);
        assertEquals(6, lines.length);
        assertTrue(lines[2].startsWith("1,\"" + activity.trips.get(0).getString("start_time") + "\","));
        assertEquals("Rapport enregistré", ShadowToast.getTextOfLatestToast());
        assertNull(activity.filterLabel);
    }

    @Test
    public void staleTripRepliesAreDropped() throws Exception {
        openTrips();
        String list = "{\"summary\":{\"total_trips\":9},\"trips\":[]}";
        // The token is one behind the current screen's, so this reply, which claims 9 trips, must
        // leave the shown count at 4.
        new ViewUpdateTask(activity, activity.screenToken - 1, activity.selectedDevice(), 200, list, 1).run();
        assertEquals("Trajets\n4", text("trips_count"));

        run("pick trips_list 1");
        int positions = activity.replayPositions.size();
        // Likewise, a replay reply carrying an earlier trip token must not replace the positions
        // already loaded.
        new TripReplayTask(activity, activity.tripToken - 1, activity.selectedDevice(), 200,
                "{\"points\":[{\"lat\":45.6,\"lng\":-73.6}]}", activity.trips.get(0), 0).run();
        assertEquals(positions, activity.replayPositions.size());
    }
}
