/*
 * Parses site timestamps as wall-clock time in the fixed Toronto zone, whatever the device's own
 * zone, so the resulting instant is the same on every device.
 */
package app.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The app's clock: the site's times are local to America/Toronto, as Vehicle reads them. */
public final class TimeUtil {
    public static final TimeZone zone = TimeZone.getTimeZone("America/Toronto");

    /** Reads "yyyy-MM-dd HH:mm:ss" in the app's zone, or gives null when it can't. */
    public static Date parseDate(String text) {
        if (text == null || text.isEmpty()) return null;
        // A fresh format per call, since SimpleDateFormat is not thread-safe; Locale.US fixes the
        // parsing rules whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
