/*
 * Checks the theme feature through the app's own screens: the theme button's cycle and saved mode,
 * the map style it applies, and the auto rule in MainActivity.isNightTime. placeAtLocalHour moves
 * the JVM's default zone and the simulated GPS fix together, so the sun's position and the local
 * clock agree. sunTimes calls MainActivity.computeSunTime directly.
 */
package one.truetrace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class ThemeTest extends AppTestCase {
    @Test
    public void themeCyclesIsKeptAndStylesTheMap() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        // Each tap moves the label on one step, Jour, then Nuit, then Auto, and only the dark step
        // gives the map a style.
        run("tap theme_button");
        assertEquals("Jour", text("theme_button"));
        assertFalse(activity.darkTheme);
        assertNull(device.map.style);

        run("tap theme_button");
        assertEquals("Nuit", text("theme_button"));
        assertTrue(activity.darkTheme);
        assertNotNull(device.map.style);
        assertEquals("dark", activity.prefs.getString("theme_mode", null));

        // Relaunching rebuilds the activity, so the dark mode seen here must have been read back
        // from the saved theme_mode preference.
        run("launch");
        assertEquals("dark", activity.themeMode);
        assertEquals("Nuit", text("theme_button"));
        run("tap theme_button");
        assertEquals("Auto", text("theme_button"));
        assertEquals("auto", activity.prefs.getString("theme_mode", null));
    }

    /** The device's zone put where the local clock shows about the given hour now, and the device there. */
    void placeAtLocalHour(MainActivity activity, int hour, double latitude) {
        // The offset is folded into -12..11 hours. For example, asking for hour 0 while UTC reads
        // 15 gives floorMod(-3, 24) - 12 = 9, so the zone is GMT+09:00 and 15 + 9 reads 0 locally;
        // minutes are left as they are.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        // The permission is granted first so that the app may read the simulated fix.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Fifteen degrees of longitude per hour of offset keeps the sun's local hour close to the
        // zone's clock.
        location.setLongitude(offset * 15.0);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void autoThemeFollowsTheSunAtTheLastKnownLocation() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is global to the JVM, so the finally block puts it back for the tests
        // that follow.
        try {
            launch();
            activity.themeMode = "auto";
            placeAtLocalHour(activity, 12, 10);
            assertFalse(activity.isNightTime());
            placeAtLocalHour(activity, 0, 10);
            assertTrue(activity.isNightTime());
            // Polar night: no sun times, so the 19:00 to 07:00 rule.
            placeAtLocalHour(activity, 12, 89);
            assertFalse(activity.isNightTime());
            placeAtLocalHour(activity, 21, 89);
            assertTrue(activity.isNightTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void fixedModesAndTheClockWithoutLocation() {
        launch();
        activity.themeMode = "light";
        assertFalse(activity.isNightTime());
        activity.themeMode = "dark";
        assertTrue(activity.isNightTime());
        activity.themeMode = "auto";
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // With no location, auto mode falls back to the clock: night from 19:00 up to 07:00.
        assertEquals(hour < 7 || hour >= 19, activity.isNightTime());
    }

    @Test
    public void sunTimes() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // Null means the sun never crosses the horizon that day: no sunrise near the December
        // solstice (day 355) and no sunset near the June one (day 172). At 0, 0 on day 80 the
        // results are decimal hours in UTC, about 6.1 and 18.1, within a quarter hour.
        assertNull(MainActivity.computeSunTime(85, 0, 355, true, utc));
        assertNull(MainActivity.computeSunTime(85, 0, 172, false, utc));
        double sunrise = MainActivity.computeSunTime(0, 0, 80, true, utc);
        double sunset = MainActivity.computeSunTime(0, 0, 80, false, utc);
        assertEquals(6.1, sunrise, 0.25);
        assertEquals(18.1, sunset, 0.25);
    }
}
