/*
 * Handles a spinner pick in order. It records the vehicle as selected and saves its id in the
 * preferences. It then shows the vehicle and updates tabletLayout when there is one. Last, it
 * reloads the trips or diagnostics view if that module is open.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import one.truetrace.app.MainActivity;

/**
 * The device spinner's selection. A vehicle the user picks becomes the selected one and is shown;
 * the selections that populateDeviceSpinner makes itself (while populatingSpinner is set) and a
 * pick of the vehicle already selected change nothing.
 */
public final class DeviceSelectionListener implements AdapterView.OnItemSelectedListener {
    public final ResultHandler handler;

    public DeviceSelectionListener(ResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = handler.activity;
        // The bounds check also drops a position the devices list no longer has, so get cannot
        // throw.
        if (activity.populatingSpinner || position < 0 || position >= activity.devices.size()) {
            return;
        }
        Vehicle device = activity.devices.get(position);
        // Comparing ids, not positions, means a spinner rebuilt in a new order still recognises
        // the current vehicle.
        if (device.vehicleId == activity.selectedDeviceId) {
            return;
        }
        activity.selectedDeviceId = device.vehicleId;
        activity.prefs.edit().putInt("selected_device_id", device.vehicleId).apply();
        activity.showVehicle(device, true);
        if (activity.tabletLayout != null) {
            activity.tabletLayout.setVehicles(device.vehicleId, activity.devices);
        }
        // Only these two modules load vehicle data here; other modules are left as they are.
        String module = activity.currentModuleName();
        if ("trips".equals(module)) {
            activity.loadTrips();
        } else if ("diagnostics".equals(module)) {
            activity.loadDiagnostics();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
