/*
 * Lets the user scrub the trip replay with a seek bar. Touching the bar stops playback, and each
 * move by the user jumps to the matching replay position.
 */
package app.ui;

import android.widget.SeekBar;

import one.truetrace.app.MainActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public SeekBarListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by code are ignored; only drags by the user move the playhead.
        if (!fromUser) {
            return;
        }
        MainActivity activity = this.activity;
        if (activity.replayPositions.isEmpty()) {
            return;
        }
        // Progress is read as thousandths of the replay: progress 500 over 11 positions gives
        // round(0.5 × 10) = 5.
        activity.replayIndex = Math.round(progress / 1000f * (activity.replayPositions.size() - 1));
        activity.updateReplay();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.activity.stopReplay();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
