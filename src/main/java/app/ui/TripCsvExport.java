/*
 * Builds the whole CSV in memory first: a quoted label line, a fixed header, then one row per
 * trip, with missing fields taking defaults. It then writes the text to the document in one go and
 * reports only whether that write succeeded.
 */
package app.ui;

import android.net.Uri;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import one.truetrace.app.MainActivity;

import org.json.JSONObject;

/**
 * Writes the report label and the listed trips, with the fields their rows show, as CSV to the
 * chosen document, then reports through ReportToast on the UI thread. Runs on its own thread; the
 * trips are copied when it is created, on the UI thread.
 */
public final class TripCsvExport implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final String label;
    public final ArrayList<JSONObject> trips;

    public TripCsvExport(MainActivity activity, Uri uri, String label) {
        this.activity = activity;
        this.uri = uri;
        this.label = label;
        // A snapshot taken on the UI thread, so run reads a list no other thread changes.
        this.trips = new ArrayList<>(activity.trips);
    }

    @Override
    public final void run() {
        StringBuilder csv = new StringBuilder(quote(label)).append('\n')
                .append("Trajet,Debut,Fin,Points,Distance (km),Duree,Moyenne (km/h),Max (km/h)\n");
        for (int i = 0; i < trips.size(); i++) {
            JSONObject trip = trips.get(i);
            // A trip without trip_number takes its position, so the third gets 3. Distance uses
            // Locale.US for a dot decimal mark, so 12.3 becomes 12.30 and no comma splits the
            // field. Speeds round to whole numbers, so 61.5 gives 62.
            csv.append(trip.optInt("trip_number", i + 1)).append(',')
                    .append(quote(trip.optString("start_time", ""))).append(',')
                    .append(quote(trip.optString("end_time", ""))).append(',')
                    .append(trip.optInt("point_count", 0)).append(',')
                    .append(String.format(Locale.US, "%.2f", trip.optDouble("distance", 0))).append(',')
                    .append(MainActivity.formatDuration(trip.optInt("duration", 0))).append(',')
                    .append(Math.round(trip.optDouble("avg_speed", 0))).append(',')
                    .append(Math.round(trip.optDouble("max_speed", 0))).append('\n');
        }
        boolean saved;
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
            saved = true;
        } catch (Exception e) {
            // Any failure opening, writing or closing the stream counts as not saved.
            saved = false;
        }
        activity.runOnUiThread(new ReportToast(activity, saved));
    }

    private static String quote(String value) {
        // Doubles inner quotes and wraps the value: Bus "A" becomes "Bus ""A""".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
