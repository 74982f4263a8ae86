/*
 * First step of session restore. It runs once WebView has finished clearing all cookies, then
 * writes the saved session cookie for ApiClient.baseUrl and hands over to CookieRestoreCallback.
 */
package app.ui;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

public final class CookieCallback implements ValueCallback<Boolean> {
    public final WebViewController session;

    public final CookieManager cookieManager;

    public final String cookieValue;

    public final String targetUrl;

    public final int generation;

    public CookieCallback(WebViewController session, int generation, CookieManager cookieManager, String cookieValue, String targetUrl) {
        this.session = session;
        this.generation = generation;
        this.cookieManager = cookieManager;
        this.cookieValue = cookieValue;
        this.targetUrl = targetUrl;
    }

    public void onReceiveValue(Boolean ignored) {
        // A teardown or a newer restoreSession changes destroyed or generation. A stale callback
        // therefore stops here and cannot overwrite cookies set later.
        if (this.session.destroyed) return;
        if (this.generation != this.session.generation) return;
        this.cookieManager.setCookie(ApiClient.baseUrl, this.cookieValue,
                new CookieRestoreCallback(this.session, this.generation, this.targetUrl));
    }
}
