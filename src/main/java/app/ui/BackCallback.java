/*
 * Enabled from creation, it decides every back press itself. The web panel goes back one page when
 * it can; otherwise the press is dispatched again with this callback switched off.
 */
package app.ui;

import androidx.activity.OnBackPressedCallback;

import one.truetrace.app.MainActivity;

/**
 * The system back key: back in the web panel's history when a web module shows and can go back,
 * else what back does by default.
 */
public final class BackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        WebViewController panel = activity.webPanel;
        if (panel != null && !panel.destroyed && MainActivity.isWebModule(activity.currentModule)
                && panel.webView.canGoBack()) {
            panel.webView.goBack();
            return;
        }
        // This callback steps aside for one dispatch, so the default handling runs.
        setEnabled(false);
        // Without disabling first, this dispatch would reach this same callback again and loop.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Switched back on so the next press comes here again.
        setEnabled(true);
    }
}
