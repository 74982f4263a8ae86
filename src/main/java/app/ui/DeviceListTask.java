/*
 * Applies a device-list HTTP response to the main activity on the UI thread. The task drops the
 * response unless the activity is resumed and the request id still matches positionToken, then
 * hides the loading bar and branches on the status. A 401 clears the session and returns to login,
 * and other non-200 codes show a warning or an error in the header. A 200 rebuilds the shared
 * devices list, refreshes the spinner, markers and tablet panel, and may start the first trips or
 * diagnostics load.
 */
package app.ui;

import android.view.View;

import one.truetrace.app.MainActivity;
import one.truetrace.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceListTask implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final int statusCode;
    public final String body;

    public DeviceListTask(MainActivity activity, int requestId, int statusCode, String body) {
        this.activity = activity;
        this.requestId = requestId;
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public final void run() {
        String str = this.body;
        MainActivity activity = this.activity;
        // Ignore stale responses and responses arriving while paused
        if (!activity.resumed || this.requestId != activity.positionToken) {
            return;
        }
        activity.loadingBar.setVisibility(View.GONE);
        if (this.statusCode == 401) {
            activity.apiClient.clearSession();
            activity.showLogin();
        } else if (this.statusCode != 200) {
            // Status 0 with valid cookies is treated as a soft startup failure and shown in
            // warning colour. A 0 without cookies, or any other non-200 code, falls to the
            // connection-error branch.
            if (this.statusCode == 0 && activity.apiClient.hasValidCookies()) {
                activity.startupFailed = true;
                if (activity.headerTitle != null) {
                    activity.headerTitle.setText(R.string.history_startup_error);
                    activity.headerTitle.setTextColor(activity.getColor(R.color.warning));
                }
            } else {
                activity.headerTitle.setText(R.string.error_connection_failed);
                activity.headerTitle.setTextColor(activity.getColor(R.color.error));
            }
        } else {
            JSONArray devicesJson = null;
            try {
                activity.startupFailed = false;
                JSONObject responseObj = new JSONObject(str);
                devicesJson = responseObj.optJSONArray("devices");
                // This is read before clear(), so "first load" means the list was empty before
                // this response. That flag decides whether the module-specific load below runs.
                boolean firstLoad = activity.devices.isEmpty();
                // The current selection wins, and only a negative value falls back to the id saved
                // in preferences, where -1 means none was saved. Example: with no selection (-1)
                // and 12 stored, 12 is passed to the spinner.
                int savedDeviceId = activity.selectedDeviceIdValue();
                if (savedDeviceId < 0) {
                    savedDeviceId = activity.prefs.getInt("selected_device_id", -1);
                }
                activity.devices.clear();
                // A response without a "devices" array leaves the list empty, and the header then
                // shows a count of 0.
                if (devicesJson != null) {
                    for (int i = 0; i < devicesJson.length(); i++) {
                        JSONObject deviceObj = devicesJson.getJSONObject(i);
                        activity.devices.add(Vehicle.fromJson(deviceObj));
                    }
                }
                activity.populateDeviceSpinner(savedDeviceId);
                activity.updateMarkers();
                VehiclePanel vehiclePanel = activity.tabletLayout;
                if (vehiclePanel != null) {
                    // The selection is read again after populateDeviceSpinner, so the panel gets
                    // the selection as the spinner settled it.
                    vehiclePanel.setVehicles(activity.selectedDeviceIdValue(), activity.devices);
                }
                if (firstLoad && !activity.devices.isEmpty()) {
                    if ("trips".equals(activity.currentModule)) {
                        activity.loadTrips();
                    }
                    if ("diagnostics".equals(activity.currentModule)) {
                        activity.loadDiagnostics();
                    }
                }
                activity.refreshAccountInfo();
                activity.headerTitle.setText(activity.getString(R.string.status_device_count, activity.devices.size()));
                activity.headerTitle.setTextColor(activity.getColor(R.color.text_muted));
            } catch (JSONException e) {
                activity.headerTitle.setText(R.string.error_parse);
                activity.headerTitle.setTextColor(activity.getColor(R.color.error));
            }
        }
    }
}
