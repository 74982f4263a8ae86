/*
 * Passes a trip-detail HTTP response to a TripReplayTask on the UI thread. It carries along the
 * request token, vehicle, trip and index captured at tap time, so that the task can check whether
 * the reply is stale.
 */
package app.ui;

import one.truetrace.app.MainActivity;

import org.json.JSONObject;

public final class TripDetailCallback implements ResponseListener {
    public final int index;
    public final Vehicle device;
    public final JSONObject trip;
    public final MainActivity activity;
    public final int requestId;

    public TripDetailCallback(MainActivity activity, int requestId, Vehicle device, JSONObject trip, int i) {
        this.activity = activity;
        this.requestId = requestId;
        this.device = device;
        this.trip = trip;
        this.index = i;
    }

    @Override
    public final void onResponse(int statusCode, String body) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new TripReplayTask(activity, this.requestId, this.device, statusCode, body, this.trip, this.index));
    }
}
