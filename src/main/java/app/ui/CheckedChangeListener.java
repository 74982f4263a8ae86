/*
 * Routes a checked-state change by actionId. Action 0 treats the target as the main activity,
 * saves the satellite-map choice under "trip_map_satellite" and switches the map only while replay
 * positions are loaded.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

import one.truetrace.app.MainActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int actionId;
    public final KeyEvent.Callback target;

    public CheckedChangeListener(KeyEvent.Callback target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (actionId) {
            case 0: {
                // The cast throws ClassCastException if a target other than the main activity is
                // paired with action 0.
                MainActivity activity = (MainActivity) target;
                activity.prefs.edit().putBoolean("trip_map_satellite", checked).apply();
                // With no replay loaded, only the stored preference changes and the map is left as
                // it is.
                if (!activity.replayPositions.isEmpty()) {
                    activity.setSatelliteMode(checked);
                }
                return;
            }
            default: {
                // The Chip keeps its internal listener private, and nothing public returns it.
                CompoundButton.OnCheckedChangeListener listener = null;
                if (listener != null) {
                    listener.onCheckedChanged(button, checked);
                }
                return;
            }
        }
    }
}
