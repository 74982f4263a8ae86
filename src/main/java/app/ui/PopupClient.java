/*
 * Catches the first navigation of a popup WebView created by ChromeClient and sends it to the main
 * controller.
 */
package app.ui;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PopupClient extends WebViewClient {
    public final ChromeClient chromeClient;

    public PopupClient(ChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    // Popups are never shown: their first navigation is routed to the main view instead.
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        ChromeClient client = this.chromeClient;
        // handleExternalUrl returns false for app URLs and allowed payment pages, which then load
        // in the main WebView; any other URL has already been handled outside.
        if (!client.owner.handleExternalUrl(url)) {
            client.owner.webView.loadUrl(url);
        }
        // Returning true cancels the popup's own load once the popup has been destroyed.
        view.destroy();
        return true;
    }
}
