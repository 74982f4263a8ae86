/*
 * Final step of session restore. Once the session cookie has been set, it reloads the remembered
 * URL in the WebView, or shows an error if the cookie could not be stored.
 */
package app.ui;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class CookieRestoreCallback implements ValueCallback<Boolean> {
    public final WebViewController owner;

    public final int generation;

    public final String url;

    public CookieRestoreCallback(WebViewController owner, int generation, String url) {
        this.owner = owner;
        this.generation = generation;
        this.url = url;
    }

    public void onReceiveValue(Boolean success) {
        WebViewController s = this.owner;
        if (s.destroyed) return;
        // Same staleness check as CookieCallback, since cookie callbacks arrive later and on their
        // own.
        if (this.generation != s.generation) return;

        if (success) {
            WebView webView = s.webView;
            // showError may have hidden the WebView, so it is made visible again before loading.
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(this.url);
            return;
        }
        s.showError("Impossible de restaurer la session. Réessayez.");
    }
}
