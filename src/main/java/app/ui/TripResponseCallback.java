/*
 * Passes a route-history response for one vehicle to a RouteRenderTask run on the UI thread, where
 * the staleness check and the drawing happen.
 */
package app.ui;

import one.truetrace.app.MainActivity;

public final class TripResponseCallback implements ResponseListener {
    public final Vehicle device;
    public final MainActivity activity;

    public TripResponseCallback(MainActivity activity, Vehicle device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public final void onResponse(int statusCode, String body) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new RouteRenderTask(activity, this.device, statusCode, body));
    }
}
