/*
 * Turns WebView downloads into a save-as flow. Links outside the app are routed through
 * handleExternalUrl. App downloads store the current session cookie, remember the URL in the
 * controller and open a create-document picker through the activity's third result launcher.
 */
package app.ui;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import app.web.UrlPolicy;

public final class DownloadHandler implements DownloadListener {
    public final WebViewController owner;

    public final ApiClient cookieSink;

    public final ActivityHolder launcher;

    public DownloadHandler(WebViewController owner, ApiClient cookieSink, ActivityHolder launcher) {
        this.owner = owner;
        this.cookieSink = cookieSink;
        this.launcher = launcher;
    }

    public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        WebViewController s = this.owner;
        if (!UrlPolicy.isAppUrl(downloadUrl)) {
            s.handleExternalUrl(downloadUrl);
            return;
        }

        // The session cookie is saved before the picker opens, while the WebView still holds the
        // cookies of the page that started the download.
        String cookies = CookieManager.getInstance().getCookie(ApiClient.baseUrl);
        this.cookieSink.storeSessionCookie(cookies);
        // downloadUrl and filePickerOpen stay set for the code that handles the picker result;
        // only a failed launch clears filePickerOpen here.
        s.downloadUrl = downloadUrl;
        s.filePickerOpen = true;

        // An empty or missing MIME type becomes application/octet-stream for the intent, while
        // guessFileName still receives the original value.
        String mime = (mimeType == null || mimeType.isEmpty()) ? "application/octet-stream" : mimeType;
        String fileName = URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType);
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE")
                .setType(mime)
                .putExtra("android.intent.extra.TITLE", fileName);
        try {
            this.launcher.activity.thirdResultLauncher.launch(intent);
        } catch (RuntimeException exception) {
            s.filePickerOpen = false;
            s.showError("Impossible d’ouvrir le sélecteur de fichiers.");
        }
    }
}
