package app.ui;

import one.truetrace.app.MainActivity;

/**
 * Captures the request id and vehicle when the request is made, so ViewUpdateTask can drop a reply
 * that is stale or for another vehicle.
 */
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
        switch (kind) {
            // Kind 0 maps to ViewUpdateTask kind 1 (trips). Any other kind maps to kind 0
            // (diagnostics).
            case 0: {
                int i = MainActivity.INITIAL_STATE;
                activity.getClass();
                Vehicle vehicle = this.vehicle;
                int i2 = this.requestId;
                activity.runOnUiThread(new ViewUpdateTask(activity, i2, vehicle, statusCode, body, 1));
                return;
            }
            default: {
                int i3 = MainActivity.INITIAL_STATE;
                activity.getClass();
                Vehicle vehicle2 = this.vehicle;
                int i4 = this.requestId;
                activity.runOnUiThread(new ViewUpdateTask(activity, i4, vehicle2, statusCode, body, 0));
                return;
            }
        }
    }
}
