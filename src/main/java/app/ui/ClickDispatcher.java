/*
 * Serves as the shared click listener for the controller's buttons, with action choosing the
 * behaviour. Action 0 steps back in WebView history, while 1 and every other value restore the
 * session.
 */
package app.ui;

import android.view.View;
import android.webkit.WebView;

public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final WebViewController owner;

    public ClickDispatcher(WebViewController owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    public void onClick(View ignoredView) {
        switch (this.action) {
            case 0:
                // destroyed stays set after teardown, and the torn-down WebView must not be used
                // then.
                if (this.owner.destroyed) return;
                WebView webView = this.owner.webView;
                // Going back only when history allows leaves the page unchanged on the first
                // entry.
                if (webView.canGoBack()) webView.goBack();
                return;
            case 1:
                this.owner.restoreSession();
                return;
            default:
                this.owner.restoreSession();
                return;
        }
    }
}
