/*
 * Bridges a positions reply from OkHttp's thread to DeviceListTask, passing the status, body and
 * token on unchanged.
 */
package app.ui;

import one.truetrace.app.MainActivity;

/**
 * Receives the vehicle positions and hands them to DeviceListTask on the UI thread, with the token
 * that loadPositions read so that a stale reply is dropped there.
 */
public final class PositionsCallback implements ResponseListener {
    public final int token;
    public final MainActivity activity;

    public PositionsCallback(int token, MainActivity activity) {
        this.token = token;
        this.activity = activity;
    }

    @Override
    public final void onResponse(int statusCode, String body) {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new DeviceListTask(activity, token, statusCode, body));
    }
}
