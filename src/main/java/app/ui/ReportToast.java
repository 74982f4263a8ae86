/*
 * Shows a long toast telling the user whether a report was saved, with the French message chosen
 * by the saved flag; it must run on the UI thread.
 */
package app.ui;

import android.widget.Toast;

import one.truetrace.app.MainActivity;

public final class ReportToast implements Runnable {
    public final MainActivity activity;
    public final boolean saved;

    public ReportToast(MainActivity activity, boolean saved) {
        this.activity = activity;
        this.saved = saved;
    }

    @Override
    public final void run() {
        String message = saved ? "Rapport enregistré" : "Impossible d’enregistrer le rapport";
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    }
}
