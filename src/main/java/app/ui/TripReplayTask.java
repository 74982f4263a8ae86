/*
 * Runs on the UI thread with a trip-detail response and loads it into the replay. It applies only
 * if its token is still the latest, the activity is resumed and the same vehicle is selected;
 * otherwise it does nothing. Errors and empty results show a message in the trip empty view. A
 * valid response fills replayPositions, draws the trip route, resets the playhead and shows the
 * replay panel.
 */
package app.ui;

import android.widget.ScrollView;

import one.truetrace.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TripReplayTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject trip;
    public final Vehicle device;
    public final int statusCode;
    public final String body;
    public final int index;
    public final int requestId;

    public TripReplayTask(MainActivity activity, int requestId, Vehicle device, int statusCode, String body, JSONObject trip, int i) {
        this.activity = activity;
        this.requestId = requestId;
        this.device = device;
        this.statusCode = statusCode;
        this.body = body;
        this.trip = trip;
        this.index = i;
    }

    @Override
    public final void run() {
        JSONObject trip = this.trip;
        int index = this.index;
        MainActivity activity = this.activity;
        // Each later tap increments tripToken, so a reply from an earlier tap fails this check.
        boolean current = requestId == activity.tripToken;
        if (!current || !activity.resumed
                || activity.selectedDeviceIdValue() != device.vehicleId) {
            return;
        }
        // On failure, replayPositions stays empty as TripItemClickListener left it, and the replay
        // panel stays hidden.
        if (statusCode != 200) {
            if (activity.tripEmptyView != null) {
                activity.tripEmptyView.setText(ApiClient.parseError(body, "Impossible de charger ce trajet."));
            }
            return;
        }
        try {
            JSONObject payload = new JSONObject(body);
            JSONArray array = payload.optJSONArray("points");
            // A missing or empty "points" array counts as no data rather than an error.
            if (array == null || array.length() == 0) {
                if (activity.tripEmptyView != null) {
                    activity.tripEmptyView.setText("Aucune position detaillee pour ce trajet.");
                }
                return;
            }
            // Positions are replaced, not appended; null entries are skipped, so the count can be
            // lower than array.length().
            activity.replayPositions.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject point = array.optJSONObject(i);
                if (point != null) {
                    activity.replayPositions.add(point);
                }
            }
            // The route is drawn first, then the index is reset to 0 and updateReplay shows the
            // first point.
            activity.drawTripRoute();
            activity.replayIndex = 0;
            activity.updateReplay();
            MainActivity.setVisible(activity.replayPanel, true);
            // Tablet layout: scroll the trips panel back to the top.
            if (activity.tabletLayout != null && activity.tripsPanel instanceof ScrollView) {
                ((ScrollView) activity.tripsPanel).smoothScrollTo(0, 0);
            }
            if (activity.tripEmptyView != null) {
                // A missing trip_number uses index + 1, so index 0 reads "Trajet #1".
                activity.tripEmptyView.setText("Trajet #" + trip.optInt("trip_number", index + 1) + " pret pour le replay.");
            }
        } catch (JSONException e) {
            if (activity.tripEmptyView != null) {
                activity.tripEmptyView.setText("Reponse detail trajet invalide.");
            }
        }
    }
}
