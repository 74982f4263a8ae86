/*
 * Applies a vehicle's diagnostics response (kind 0) or trips response (any other kind) to the main
 * activity on the UI thread. Each branch first drops the response unless its request id matches
 * the activity's current token, the activity is resumed and the vehicle is still the selected one.
 * A non-200 status then shows a parsed error in the branch's text view. A 200 body fills the views
 * from JSON, with a fixed message if the body is not a JSON object.
 */
package app.ui;


import java.util.Locale;

import one.truetrace.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewUpdateTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int requestId;
    public final Vehicle vehicle;
    public final int statusCode;
    public final String body;

    public ViewUpdateTask(MainActivity activity, int requestId, Vehicle vehicle, int statusCode, String body, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.vehicle = vehicle;
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                // Only apply the latest diagnostics response for the selected vehicle
                if (this.requestId != activity.diagnosticsToken || !activity.resumed || activity.selectedDeviceIdValue() != this.vehicle.vehicleId) {
                    return;
                }
                int i = this.statusCode;
                String str = this.body;
                // Non-200 statuses, including 401, only show text here; the session is left as it
                // is.
                if (i != 200) {
                    activity.diagnosticsView.setText(ApiClient.parseError(str, "Impossible de charger les diagnostics."));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(str);
                    JSONObject diag = json.optJSONObject("diagnostics");
                    JSONObject driving = json.optJSONObject("driving");
                    // Missing "diagnostics" or "driving" objects are not errors. Each value falls
                    // back to a default instead: status "-", condition "normal", and counts and
                    // scores of 0.
                    JSONArray codes = diag != null ? diag.optJSONArray("fault_codes") : null;
                    int faultCount = diag != null ? diag.optInt("fault_count", 0) : 0;
                    String condition = diag != null ? diag.optString("vehicle_condition", "normal") : "normal";
                    // Numbers use the device locale. The score and top speed have no decimals and
                    // the distance has two, so 12.3 appears as "12.30 km" in an English locale.
                    activity.diagnosticsView.setText(String.format(Locale.getDefault(), "%s\n\nEtat OBD : %s\nCondition : %s\nCodes defaut : %d%s\n\nScore conduite : %.0f/100\nDistance 7 jours : %.2f km\nVitesse max : %.0f km/h\nFreinages brusques : %d\nAccelerations brusques : %d\nSurvitesse : %d", this.vehicle.getDisplayName(), diag != null ? diag.optString("status", "-") : "-", condition, faultCount, MainActivity.formatCodes(codes), driving != null ? driving.optDouble("driving_score", 0) : 0, driving != null ? driving.optDouble("mileage_km", 0) : 0, driving != null ? driving.optDouble("highest_speed_kmh", 0) : 0, driving != null ? driving.optInt("emergency_brake_count", 0) : 0, driving != null ? driving.optInt("emergency_acceleration_count", 0) : 0, driving != null ? driving.optInt("overspeed_count", 0) : 0));
                    return;
                } catch (JSONException e) {
                    activity.diagnosticsView.setText("Reponse diagnostics invalide.");
                    return;
                }
            }
            default: {
                MainActivity activity = this.activity;
                // Only apply the latest trips response for the selected vehicle
                if (this.requestId != activity.screenToken || !activity.resumed || activity.selectedDeviceIdValue() != this.vehicle.vehicleId) {
                    return;
                }
                int i2 = this.statusCode;
                String str2 = this.body;
                if (i2 != 200) {
                    activity.tripsView.setText(ApiClient.parseError(str2, "Impossible de charger les trajets."));
                    return;
                }
                try {
                    JSONObject json2 = new JSONObject(str2);
                    JSONObject summary = json2.optJSONObject("summary");
                    JSONArray trips = json2.optJSONArray("trips");
                    int totalTrips = summary != null ? summary.optInt("total_trips", 0) : 0;
                    double totalDistance = summary != null ? summary.optDouble("total_distance", 0) : 0;
                    int totalDuration = summary != null ? summary.optInt("total_duration", 0) : 0;
                    double avgSpeed = summary != null ? summary.optDouble("avg_speed", 0) : 0;
                    // The first line pairs the vehicle's display name with the activity's report
                    // title.
                    activity.tripsView.setText(this.vehicle.getDisplayName() + "\n" + activity.reportTitle());
                    activity.tripCountView.setText(String.format(Locale.getDefault(), "Trajets\n%d", totalTrips));
                    activity.distanceView.setText("Distance\n" + MainActivity.formatDistance(totalDistance));
                    activity.durationView.setText("Duree\n" + MainActivity.formatDuration(totalDuration));
                    activity.averageView.setText(String.format(Locale.getDefault(), "Moyenne\n%.0f km/h", avgSpeed));
                    // The trips array is passed on as read, which is null when absent, before
                    // fitTripBounds and styleTripStats run.
                    activity.showTrips(trips);
                    activity.fitTripBounds();
                    activity.styleTripStats();
                    return;
                } catch (JSONException e2) {
                    activity.tripsView.setText("Reponse trajets invalide.");
                    return;
                }
            }
        }
    }
}
