/*
 * Follows the app's current WebView through its Robolectric shadow. step notices new loads and
 * back presses. open fetches each page over HttpURLConnection with the CookieManager's cookies and
 * drives the WebViewClient callbacks, and link, popup and upload pass user actions to the app's
 * clients. history holds the visited URLs and is cleared whenever the panel's WebView changes, and
 * backs counts the go-back calls already served.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import app.ui.WebViewController;

/**
 * Stand-in for the WebView's engine, which Robolectric does not have: when the app loads a URL it
 * fetches the page from the site with the CookieManager's cookies, follows redirects, and calls
 * the app's WebViewClient, WebChromeClient and DownloadListener as a WebView would. It also plays
 * the user's part inside a page: following a link, opening a popup, choosing a file to upload.
 */
public final class WebEngine {
    public final List<String> history = new ArrayList<>();
    public WebView view;
    public String title = "";
    public int status;
    public String uploaded;
    int backs;

    /** Serves what the app asked of the current web panel since the last step; true if it did. */
    public boolean step(WebViewController panel) {
        WebView current = panel == null || panel.destroyed ? null : panel.webView;
        if (current != view) {
            view = current;
            history.clear();
            backs = 0;
            title = "";
        }
        if (view == null) return false;
        ShadowWebView shadow = shadowOf(view);
        boolean worked = false;
        if (shadow.getGoBackInvocations() > backs) {
            backs = shadow.getGoBackInvocations();
            if (history.size() > 1) {
                history.remove(history.size() - 1);
                open(history.remove(history.size() - 1));
                worked = true;
            }
        }
        String url = shadow.getLastLoadedUrl();
        if (url != null) {
            // Forget the request, so that loading the same URL again is seen as a new load.
            ReflectionHelpers.setField(shadow, "lastUrl", null);
            if (!url.equals("about:blank")) open(url);
            worked = true;
        }
        return worked;
    }

    void open(String url) {
        ShadowWebView shadow = shadowOf(view);
        try {
            String location = url;
            HttpURLConnection connection;
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) new URL(location).openConnection();
                connection.setInstanceFollowRedirects(false);
                // Like Chromium, the engine counts a loopback site as a secure origin for its cookies.
                String cookies = CookieManager.getInstance().getCookie(location.replaceFirst("^http://(127\\.0\\.0\\.1|localhost)", "https://$1"));
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                status = connection.getResponseCode();
                List<String> set = connection.getHeaderFields().get("Set-Cookie");
                if (set != null) for (String header : set) CookieManager.getInstance().setCookie(location, header);
                // This stops after five redirects and treats the last 3xx response as the page,
                // whereas Chromium fails the load after twenty.
                if (status / 100 != 3 || redirects == 5) break;
                location = URI.create(location).resolve(connection.getHeaderField("Location")).toString();
            }
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = stream == null ? new byte[0] : stream.readAllBytes();
            String disposition = connection.getHeaderField("Content-Disposition");
            if (disposition != null && disposition.startsWith("attachment")) {
                shadow.getDownloadListener().onDownloadStart(location, view.getSettings().getUserAgentString(), disposition,
                        connection.getContentType(), body.length);
                return;
            }
            shadow.getWebViewClient().onPageStarted(view, location, null);
            Matcher matcher = Pattern.compile("<title>(.*?)</title>").matcher(new String(body, StandardCharsets.UTF_8));
            title = matcher.find() ? matcher.group(1) : "";
            if (status >= 400) {
                shadow.getWebViewClient().onReceivedHttpError(view, request(location), new WebResourceResponse("text/html", "utf-8",
                        status, "HTTP " + status, Map.of(), new ByteArrayInputStream(body)));
            }
            history.add(location);
            shadow.setCanGoBack(history.size() > 1);
            // Progress is reported only once, at 100, whereas a WebView also reports values along
            // the way.
            if (shadow.getWebChromeClient() != null) shadow.getWebChromeClient().onProgressChanged(view, 100);
            shadow.getWebViewClient().onPageFinished(view, location);
        } catch (IOException e) {
            status = 0;
            title = "";
            shadow.getWebViewClient().onPageStarted(view, url, null);
            shadow.getWebViewClient().onReceivedError(view, request(url), new WebResourceError() {
                @Override
                public int getErrorCode() {
                    // Every IOException is reported as -2, WebViewClient.ERROR_HOST_LOOKUP,
                    // whatever its cause, whereas a WebView picks the code from the kind of
                    // failure.
                    return -2;
                }

                @Override
                public CharSequence getDescription() {
                    return e.toString();
                }
            });
            shadow.getWebViewClient().onPageFinished(view, url);
        }
    }

    /** The user follows a link of the page: the app may keep the navigation or take it. */
    public void link(String href) {
        String url = resolve(href);
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url))) view.loadUrl(url);
    }

    String resolve(String href) {
        return history.isEmpty() ? href : URI.create(history.get(history.size() - 1)).resolve(href).toString();
    }

    /** The page opens a window on a user's tap; its first navigation goes to href. */
    public void popup(String href) {
        String url = resolve(href);
        Handler handler = new Handler(Looper.getMainLooper(), message -> {
            WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
            shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url));
            return true;
        });
        Message message = handler.obtainMessage(0, view.new WebViewTransport());
        boolean opened = shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message);
        if (!opened) System.out.println("(fenêtre refusée)");
    }

    /** The page's file input: the app opens the document picker and answers the callback. */
    public void upload() {
        ValueCallback<Uri[]> callback = uris -> uploaded = uris == null ? "aucun fichier" : Arrays.toString(uris);
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"*/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            }
        });
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                // Every request claims a gesture and no redirect, even for a page reached through
                // redirects.
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
