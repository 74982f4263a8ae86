/*
 * Runs on the UI thread with a route-history response for one vehicle. The reply is dropped if the
 * activity is not resumed or a different vehicle is now rendered. A non-200 status or unparsable
 * JSON clears the route; otherwise the route points are rebuilt from the "points" array and drawn.
 */
package app.ui;

import com.google.android.gms.maps.model.LatLng;

import one.truetrace.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RouteRenderTask implements Runnable {
    public final int statusCode;
    public final Vehicle device;
    public final MainActivity activity;
    public final String body;

    public RouteRenderTask(MainActivity activity, Vehicle device, int statusCode, String body) {
        this.activity = activity;
        this.device = device;
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public final void run() {
        String body = this.body;
        MainActivity activity = this.activity;
        // This guard discards late replies for a vehicle the user has since moved away from.
        if (activity.resumed && activity.lastRenderedDeviceId == this.device.vehicleId) {
            if (statusCode != 200) {
                activity.clearRoute();
                return;
            }
            try {
                JSONObject payload = new JSONObject(body);
                JSONArray array = payload.optJSONArray("points");
                // Points are cleared only after the body has parsed; a parse failure goes to
                // clearRoute instead.
                activity.routePoints.clear();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject point = array.optJSONObject(i);
                        // Entries that are not objects are skipped, and a missing lat or lng
                        // defaults to 0.
                        if (point == null) {
                            continue;
                        }
                        double lat = point.optDouble("lat", 0);
                        double lng = point.optDouble("lng", 0);
                        // Skip points at (0, 0).
                        if (Math.abs(lat) < 0.001 && Math.abs(lng) < 0.001) {
                            continue;
                        }
                        activity.addRoutePoint(new LatLng(lat, lng));
                    }
                }
                // The current position always closes the trajectory, even
                // without history.
                activity.addRoutePoint(new LatLng(this.device.latitude, this.device.longitude));
                activity.drawRoute();
            } catch (JSONException e) {
                activity.clearRoute();
            }
        }
    }
}
