package app.ui;

import one.truetrace.app.MainActivity;

/** Holds a reference to the main activity. */
public final class ActivityHolder {
    /**
     * Final, so the holder always refers to the activity it was built with.
     */
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
