/*
 * Runs one small UI action on the main activity, picked by number: scroll the account panel to the
 * top, clear populatingSpinner, show login, clear the session then show login, or authenticate.
 * Any other number shows the login screen.
 */
package app.ui;

import one.truetrace.app.MainActivity;

public final class UiTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public UiTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (action) {
            case 0: activity.accountPanel.scrollTo(0, 0); break;
            case 1: activity.populatingSpinner = false; break;
            case 2: activity.showLogin(); break;
            case 3: activity.apiClient.clearSession(); activity.showLogin(); break;
            case 4: activity.authenticate(); break;
            default: activity.showLoginScreen(); break;
        }
    }
}
