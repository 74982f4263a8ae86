/*
 * Receives a response for a vehicle-specific request and reposts it to the UI thread as a
 * ViewUpdateTask. It passes on the request id and vehicle so the task can drop stale results.
 */
package app.ui;

import one.truetrace.app.MainActivity;

public final class ResponseForwarder implements ResponseListener {
    public final int kind;
    public final MainActivity activity;
    public final int requestId;
    public final Vehicle vehicle;

    public ResponseForwarder(MainActivity activity, int requestId, Vehicle vehicle, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.vehicle = vehicle;
    }

    @Override
    public final void onResponse(int statusCode, String body) {
        MainActivity activity = this.activity;
        // The numbering is inverted: kind 0 becomes ViewUpdateTask kind 1 (trips), and any other
        // kind becomes kind 0 (diagnostics).
        switch (kind) {
            case 0: {
                activity.runOnUiThread(new ViewUpdateTask(activity, requestId, vehicle, statusCode, body, 1));
                return;
            }
            default: {
                activity.runOnUiThread(new ViewUpdateTask(activity, requestId, vehicle, statusCode, body, 0));
                return;
            }
        }
    }
}
