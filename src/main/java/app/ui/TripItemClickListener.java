/*
 * Handles a tap on a trip row. It highlights the trip, stops and clears any replay, shows a
 * loading message and requests the trip's detailed points for the selected vehicle, passing a
 * fresh token to the callback.
 */
package app.ui;

import android.view.View;

import one.truetrace.app.MainActivity;

import org.json.JSONObject;

public final class TripItemClickListener implements View.OnClickListener {
    public final int tripIndex;
    public final MainActivity activity;

    public TripItemClickListener(MainActivity activity, int tripIndex) {
        this.activity = activity;
        this.tripIndex = tripIndex;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        // The token is incremented before validation, so every tap, even one that returns early,
        // makes earlier pending detail replies stale in TripReplayTask.
        int token = ++activity.tripToken;
        Vehicle device = activity.selectedDevice();
        if (device == null || tripIndex < 0 || tripIndex >= activity.trips.size()) {
            return;
        }
        JSONObject trip = (JSONObject) activity.trips.get(tripIndex);
        activity.selectedTripIndex = tripIndex;
        activity.highlightSelectedTrip();
        activity.stopReplay();
        activity.clearTripMapObjects();
        activity.replayPositions.clear();
        MainActivity.setVisible(activity.replayPanel, false);
        if (activity.tripEmptyView != null) {
            // A missing trip_number falls back to the row position plus one: index 2 shows "#3".
            activity.tripEmptyView.setText("Chargement du trajet #" + trip.optInt("trip_number", tripIndex + 1) + "...");
        }
        // Start and end times are URL-encoded, and a missing value is sent as empty.
        String start = MainActivity.urlEncode(trip.optString("start_time", ""));
        String end = MainActivity.urlEncode(trip.optString("end_time", ""));
        activity.apiClient.getJson("/api/trips?action=detail&device_id=" + device.vehicleId
                + "&trip_start=" + start + "&trip_end=" + end,
                new TripDetailCallback(activity, token, device, trip, tripIndex));
    }
}
