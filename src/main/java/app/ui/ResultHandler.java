/*
 * Serves two callback roles chosen by kind. As a ResponseListener, it reposts each network result
 * to the UI thread, mapping its own kind to a ResponseTask kind (1 to login, 2 to startup, 6 to
 * verify, 7 to password, 8 to profile, default to resend) or to a UiTask that ends on the login
 * screen. As an ActivityResultCallback, it finishes document pickers: kind 0 starts a trip CSV
 * export, kind 3 answers a WebView file chooser, and other kinds save a pending WebView download
 * to the chosen file.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import download.DownloadResultHandler;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import one.truetrace.app.MainActivity;
import transfer.SaveDownloadCallback;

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
            case 1: {
                activity.runOnUiThread(new ResponseTask(activity, statusCode, body, 0));
                break;
            }
            case 2: {
                activity.runOnUiThread(new ResponseTask(activity, statusCode, body, 1));
                break;
            }
            case 6: {
                activity.runOnUiThread(new ResponseTask(activity, statusCode, body, 3));
                break;
            }
            case 7: {
                activity.runOnUiThread(new ResponseTask(activity, statusCode, body, 5));
                break;
            }
            case 8: {
                activity.runOnUiThread(new ResponseTask(activity, statusCode, body, 4));
                break;
            }
            case 9: {
                // Kinds 9 and 10 ignore the status and body: 9 clears the session before showing
                // login, and 10 only shows login.
                activity.runOnUiThread(new UiTask(activity, 3));
                break;
            }
            case 10: {
                activity.runOnUiThread(new UiTask(activity, 2));
                break;
            }
            default: {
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
                // This is reset before the result code is checked, so a cancelled picker also
                // restores the normal stop handling.
                activity.skipStopCleanup = false;
                String label = activity.filterLabel;
                // The label is consumed here so a later result cannot reuse it. Without a label,
                // no export starts.
                activity.filterLabel = null;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Uri uri = data == null ? null : data.getData();
                    if (uri != null && label != null) {
                        // The export runs on its own named thread, off the UI thread, with the
                        // chosen URI and label.
                        new Thread(new TripCsvExport(activity, uri, label), "trip-csv-export").start();
                        break;
                    }
                }
                break;
            }
            case 3: {
                // Both WebView branches do nothing when the web panel is gone, which leaves its
                // state untouched.
                WebViewController wc = activity.webPanel;
                if (wc != null) {
                    int resultCode = result.getResultCode();
                    wc.filePickerOpen = false;
                    ValueCallback<Uri[]> callback = wc.filePathCallback;
                    if (callback != null) {
                        // parseResult gives null for a cancelled chooser, and that null still
                        // answers the pending callback. The callback is then dropped so it is not
                        // answered twice.
                        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, result.getData()));
                        wc.filePathCallback = null;
                        break;
                    }
                }
                break;
            }
            default: {
                WebViewController wc2 = activity.webPanel;
                if (wc2 != null) {
                    int resultCode2 = result.getResultCode();
                    wc2.filePickerOpen = false;
                    String url = wc2.downloadUrl;
                    // The pending URL is taken and cleared up front, so a cancelled or failed
                    // picker also discards the download.
                    wc2.downloadUrl = null;
                    if (resultCode2 == Activity.RESULT_OK) {
                        Intent data2 = result.getData();
                        Uri uri2 = data2 == null ? null : data2.getData();
                        if (uri2 != null && url != null) {
                            ContentResolver cr = wc2.context.getContentResolver();
                            Uri fileUri = data2.getData();
                            DownloadResultHandler callback2 = new DownloadResultHandler(wc2);
                            ApiClient apiClient = wc2.cookieStore;
                            // A URL that OkHttp cannot parse is reported to the download handler
                            // as status 400 with an empty body, and no request is made.
                            if (HttpUrl.parse(url) == null) {
                                callback2.onResponse(400, "");
                                break;
                            } else {
                                // Copy of the shared client with redirects turned off
                                OkHttpClient client = apiClient.httpClient;
                                // The download shares the pool, dispatcher, cookies and timeouts,
                                // but a redirect response is passed to SaveDownloadCallback as it
                                // is instead of being followed.
                                OkHttpClient noRedirects = client.newBuilder().followRedirects(false).build();
                                Request.Builder req = new Request.Builder();
                                req.url(url);
                                Request downloadRequest = req.build();
                                // The call is enqueued on OkHttp's dispatcher.
                                // SaveDownloadCallback receives the download handler, the content
                                // resolver and the chosen URI.
                                noRedirects.newCall(downloadRequest).enqueue(new SaveDownloadCallback(callback2, cr, fileUri));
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
