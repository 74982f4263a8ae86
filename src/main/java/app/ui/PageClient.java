/*
 * Tracks page loads in the controller's WebView. Each start shows the progress bar and hides the
 * error views. Each finished app page saves the session cookie and reapplies the theme. Main-frame
 * navigations and errors are routed to the controller, and reaching a login or logout path, or an
 * HTTP 401, posts the activity's UiTask 5 instead.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.web.UrlPolicy;

import one.truetrace.app.MainActivity;

public final class PageClient extends WebViewClient {
    public final WebViewController owner;

    public final ApiClient cookieSink;

    public final ActivityHolder launcher;

    public PageClient(WebViewController owner, ApiClient cookieSink, ActivityHolder launcher) {
        this.owner = owner;
        this.cookieSink = cookieSink;
        this.launcher = launcher;
    }

    @Override
    public void onPageStarted(WebView _webView, String url, Bitmap _favicon) {
        WebViewController s = this.owner;
        s.progressBar.setVisibility(View.VISIBLE);
        s.errorText.setVisibility(View.GONE);
        s.retryButton.setVisibility(View.GONE);
        // Only app URLs become pendingUrl, so restoreSession never reloads an outside page.
        if (UrlPolicy.isAppUrl(url)) s.pendingUrl = url;
    }

    @Override
    public void onPageFinished(WebView _webView, String url) {
        WebViewController s = this.owner;
        // After teardown the controller's views and WebView must not be touched.
        if (s.destroyed) return;

        s.progressBar.setVisibility(View.GONE);
        // Non-app pages, such as the payment pages that handleExternalUrl lets in, neither save
        // cookies nor get the theme script.
        if (!UrlPolicy.isAppUrl(url)) return;

        String cookies = CookieManager.getInstance().getCookie(ApiClient.baseUrl);
        this.cookieSink.storeSessionCookie(cookies);

        String path = Uri.parse(url).getPath();
        // Paths ending in /login or /logout hand over to UiTask 5 on the UI handler and skip the
        // theme injection.
        if (path != null && (path.endsWith("/login") || path.endsWith("/logout"))) {
            MainActivity main = this.launcher.activity;
            main.uiHandler.post(new UiTask(main, 5));
            return;
        }

        s.injectThemeStyle();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView _webView, WebResourceRequest request) {
        // Subframe navigations are never intercepted; for the main frame, a true result from
        // handleExternalUrl cancels the load.
        if (!request.isForMainFrame()) return false;
        String url = request.getUrl().toString();
        return this.owner.handleExternalUrl(url);
    }

    @Override
    public final void onReceivedError(WebView _webView, WebResourceRequest request, WebResourceError _error) {
        // Subframe failures are ignored, so one broken resource does not replace the page with an
        // error.
        if (!request.isForMainFrame()) return;
        this.owner.showError("Connexion indisponible. Vérifiez le réseau puis réessayez.");
    }

    @Override
    public final void onReceivedHttpError(WebView _webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (!request.isForMainFrame()) return;
        int code = errorResponse.getStatusCode();
        // A 401 on the main frame is treated like reaching the login page. Other codes from 400 up
        // show the code in the error message, and lower codes do nothing.
        if (code == 401) {
            MainActivity main = this.launcher.activity;
            main.uiHandler.post(new UiTask(main, 5));
            return;
        }
        if (code >= 400) {
            this.owner.showError("Cette page est indisponible (" + code + ").");
        }
    }
}
