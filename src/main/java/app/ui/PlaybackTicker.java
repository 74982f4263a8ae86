/*
 * A self-rescheduling UI-handler task with two modes. Mode 0 polls positions and reposts itself
 * with no end condition. Any other mode advances the trip replay one point per tick and stops the
 * replay at the last point.
 */
package app.ui;

import one.truetrace.app.MainActivity;

public final class PlaybackTicker implements Runnable {
    public final int actionId;

    public final MainActivity activity;

    public PlaybackTicker(MainActivity mainActivity, int i) {
        this.actionId = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (actionId) {
            case 0:
                activity.loadPositions(false);
                // Every second, or every 15 s while the start has failed.
                activity.uiHandler.postDelayed(this, activity.startupFailed ? 15000 : 1000);
                return;
            default:
                // Returning without reposting ends the loop once playback is paused or the
                // positions are cleared.
                if (!(activity.replayPlaying) || activity.replayPositions.isEmpty()) {
                    return;
                }
                if (activity.replayIndex >= activity.replayPositions.size() - 1) {
                    activity.stopReplay();
                    return;
                }
                activity.replayIndex++;
                activity.updateReplay();
                // The interval shrinks as speed rises, using integer division: speed 2 gives 650 /
                // 2 = 325 ms.
                activity.uiHandler.postDelayed(this, 650 / activity.replaySpeed);
                return;
        }
    }
}
