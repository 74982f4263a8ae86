package app.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import call.HttpCall;
import collections.CollectionHelpers;
import download.DownloadResultHandler;
import http.HttpClient;
import http.HttpClientBuilder;
import http.HttpRequest;
import one.truetrace.app.MainActivity;
import request.RequestBuilder;
import transfer.SaveDownloadCallback;
import web.UrlChecks;

/**
 * One callback type serves both HTTP responses and activity results, and kind chooses the branch.
 * Every response branch hands its work to the UI thread before any view is touched.
 */
public final class ResultHandler implements ActivityResultCallback, ResponseListener {
    public final int kind;
    public final MainActivity activity;

    public ResultHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onResponse(int statusCode, String body) {
        MainActivity activity = this.activity;
        switch (kind) {
            // These kind numbers are not ResponseTask kinds. For example, kind 6 maps to
            // ResponseTask kind 3 (two-factor check) and kind 8 to kind 4 (profile update).
            case 1: {
                int i = MainActivity.INITIAL_STATE;
                activity.runOnUiThread(new ResponseTask(activity, statusCode, body, 0));
                break;
            }
            case 2: {
                int i2 = MainActivity.INITIAL_STATE;
                activity.runOnUiThread(new ResponseTask(activity, statusCode, body, 1));
                break;
            }
            case 6: {
                int i3 = MainActivity.INITIAL_STATE;
                activity.runOnUiThread(new ResponseTask(activity, statusCode, body, 3));
                break;
            }
            case 7: {
                int i4 = MainActivity.INITIAL_STATE;
                activity.runOnUiThread(new ResponseTask(activity, statusCode, body, 5));
                break;
            }
            case 8: {
                int i5 = MainActivity.INITIAL_STATE;
                activity.runOnUiThread(new ResponseTask(activity, statusCode, body, 4));
                break;
            }
            // Kinds 9 and 10 ignore the status and the body. Kind 9 clears the session before
            // showing login, and kind 10 only shows login.
            case 9: {
                int i6 = MainActivity.INITIAL_STATE;
                activity.runOnUiThread(new UiTask(activity, 3));
                break;
            }
            case 10: {
                int i7 = MainActivity.INITIAL_STATE;
                activity.runOnUiThread(new UiTask(activity, 2));
                break;
            }
            // Every other kind goes to ResponseTask kind 2, the two-factor resend result.
            default: {
                int i8 = MainActivity.INITIAL_STATE;
                activity.runOnUiThread(new ResponseTask(activity, statusCode, body, 2));
                break;
            }
        }
    }

    @Override
    public void onActivityResult(Object res) {
        int i = kind;
        ActivityResult result = (ActivityResult) res;
        switch (i) {
            case 0: {
                MainActivity activity = this.activity;
                // The flag and the label are reset before the outcome is checked, so a cancelled
                // picker leaves no stale label for the next export.
                activity.skipStopCleanup = false;
                String label = activity.filterLabel;
                activity.filterLabel = null;
                // The export starts only for -1 (RESULT_OK) with both a URI and a label. Any other
                // case just ends here.
                if (result.a == -1) {
                    Intent data = result.b;
                    Uri uri = data == null ? null : data.getData();
                    if (uri != null && label != null) {
                        // The export runs on a named background thread so the file write stays off
                        // the UI thread.
                        new Thread(new androidx.emoji2.text.j_2(activity, uri, label, 1), "trip-csv-export").start();
                        break;
                    }
                }
                break;
            }
            case 3: {
                WebViewController wc = activity.webPanel;
                if (wc != null) {
                    int resultCode = result.a;
                    // The picker is marked closed even when no callback is waiting.
                    wc.filePickerOpen = false;
                    ValueCallback callback = (ValueCallback) wc.filePathCallback;
                    if (callback != null) {
                        // The callback must be invoked even on cancel, where parseResult gives
                        // null. Otherwise WebView will not open the file chooser again. It is then
                        // cleared so the result is delivered only once.
                        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, result.b));
                        wc.filePathCallback = null;
                        break;
                    }
                }
                break;
            }
            default: {
                WebViewController wc2 = activity.webPanel;
                if (wc2 != null) {
                    int resultCode2 = result.a;
                    wc2.filePickerOpen = false;
                    String url = (String) wc2.downloadUrl;
                    // The URL is taken and cleared before the result code is checked, so a
                    // cancelled save drops the pending download.
                    wc2.downloadUrl = null;
                    if (resultCode2 == -1) {
                        Intent data2 = result.b;
                        Uri uri2 = data2 == null ? null : data2.getData();
                        if (uri2 != null && url != null) {
                            ContentResolver cr = ((MainActivity) wc2.context).getContentResolver();
                            Uri fileUri = data2.getData();
                            DownloadResultHandler callback2 = new DownloadResultHandler(wc2);
                            ApiClient apiClient = (ApiClient) wc2.cookieStore;
                            apiClient.getClass();
                            // An invalid URL is reported to the download handler as status 400
                            // with an empty body, and no request is made.
                            if (!UrlChecks.isValidUrl(url)) {
                                callback2.onResponse(400, "");
                                break;
                            } else {
                                // Copy of the shared client with redirects turned off
                                HttpClient client = apiClient.httpClient;
                                client.getClass();
                                HttpClientBuilder builder = new HttpClientBuilder();
                                builder.dispatcher = client.dispatcher;
                                builder.connectionPool = client.connectionPool;
                                CollectionHelpers.addAll(builder.interceptors, client.interceptors);
                                CollectionHelpers.addAll(builder.networkInterceptors, client.networkInterceptors);
                                builder.eventListenerFactory = client.eventListenerFactory;
                                builder.retryOnConnectionFailure = client.retryOnConnectionFailure;
                                builder.authenticator = client.authenticator;
                                builder.followSslRedirects = client.followSslRedirects;
                                builder.cookieJar = client.cookieJar;
                                builder.cache = client.cache;
                                builder.dns = client.dns;
                                builder.proxy = client.proxy;
                                builder.proxySelector = client.proxySelector;
                                builder.proxyAuthenticator = client.proxyAuthenticator;
                                builder.socketFactory = client.socketFactory;
                                builder.sslSocketFactoryOrNull = client.sslSocketFactoryOrNull;
                                builder.x509TrustManagerOrNull = client.x509TrustManagerOrNull;
                                builder.connectionSpecs = client.connectionSpecs;
                                builder.protocols = client.protocols;
                                builder.hostnameVerifier = client.hostnameVerifier;
                                builder.certificatePinner = client.certificatePinner;
                                builder.certificateChainCleaner = client.certificateChainCleaner;
                                builder.callTimeout = client.callTimeout;
                                builder.connectTimeout = client.connectTimeout;
                                builder.readTimeout = client.readTimeout;
                                // Every setting is copied from the shared client except this one.
                                // The download therefore shares the pool, dispatcher, cookies and
                                // timeouts, but a redirect response is passed to
                                // SaveDownloadCallback as it is instead of being followed.
                                builder.followRedirects = false;
                                HttpClient noRedirects = new HttpClient(builder);
                                RequestBuilder req = new RequestBuilder();
                                req.url(url);
                                HttpRequest downloadRequest = req.build();
                                new HttpCall(noRedirects, downloadRequest).enqueue(new SaveDownloadCallback(callback2, cr, fileUri));
                                break;
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
