/*
 * Holds the state of one WebView screen, which the client, callback and listener classes in this
 * package read and write through public fields. Session restore runs restoreSession, then
 * CookieCallback after all cookies are cleared, then CookieRestoreCallback after the session
 * cookie is set. Each step checks destroyed and generation, so destroyWebView or a newer restore
 * makes older steps stop. handleExternalUrl decides which URLs may load in the WebView. applyTheme
 * and injectThemeStyle keep the native views and the page styling in the same light or dark mode.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.behavior.BehaviorLink;
import app.util.Strings;
import app.web.UrlPolicy;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.Cookie;

import one.truetrace.app.MainActivity;

import org.json.JSONObject;

public final class WebViewController {
    public Context context;

    /**
     * restoreSession reads the PHPSESSID cookie from this object's cookieJar.
     */
    public ApiClient cookieStore;

    public ActivityHolder activityHolder;

    public boolean darkMode;
    // Bumped on every session restore and teardown so that late callbacks can be ignored.
    public int generation;
    /**
     * Set once by destroyWebView and never cleared, so every later callback and click must check
     * it before touching webView.
     */
    public boolean destroyed;
    /**
     * Set by ChromeClient and DownloadHandler when they launch a picker; their failure paths clear
     * it again.
     */
    public boolean filePickerOpen;

    /**
     * Pending file chooser callback. It is answered with null when replaced or on teardown, and
     * with an empty result when the chooser cannot start.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Last app URL a page load started with; restoreSession reloads it.
     */
    public String pendingUrl;
    public String downloadUrl;

    public LinearLayout container;
    public WebView webView;
    public TextView errorText;
    public Button retryButton;
    public ProgressBar progressBar;
    public BehaviorLink behaviorLink;

    /**
     * Buttons recoloured by applyTheme.
     */
    public ArrayList<Button> buttons;

    /**
     * Runs only on a live WebView showing an app URL. The script sets data-theme on the root
     * element and reuses the style element with a fixed id, creating it only when missing, so
     * repeated calls replace its text instead of adding more styles. JSONObject.quote turns the
     * CSS into a valid JavaScript string literal.
     */
    public void injectThemeStyle() {
        if (!destroyed) {
            WebView view = this.webView;
            if (UrlPolicy.isAppUrl(view.getUrl())) {
                view.evaluateJavascript(new StringBuilder("(function(){document.documentElement.setAttribute('data-theme','")
                        .append(darkMode ? "dark" : "light")
                        .append("');var s=document.getElementById('truetrace-tablet-style');if(!s){s=document.createElement('style');s.id='truetrace-tablet-style';document.head.appendChild(s);}s.textContent=")
                        .append(JSONObject.quote("body.dashboard-shell > .navbar,.dashboard-sidebar,.dashboard-sidebar-overlay,.dashboard-sidebar-backdrop,.dashboard-mobile-nav{display:none!important;}.dashboard-layout{display:block!important;margin:0!important;padding:0!important;min-height:100vh!important;}.dashboard-content{margin:0!important;width:100%!important;max-width:none!important;padding:16px!important;}body.dashboard-shell{padding-top:0!important;padding-bottom:0!important;}button,.btn,input,select{min-height:44px;}.modal{z-index:9999!important;}"))
                        .append(";})()").toString(), null);
            }
        }
    }

    /**
     * Stores the mode for later injections and recolours the container, error text, WebView
     * background and every button. It then updates the current page through injectThemeStyle.
     */
    public void applyTheme(boolean darkMode) {
        this.darkMode = darkMode;
        container.setBackgroundColor(Color.parseColor(darkMode ? "#101E32" : "#FFFFFF"));
        errorText.setTextColor(Color.parseColor(darkMode ? "#EDF5FF" : "#1A2C43"));
        webView.setBackgroundColor(Color.parseColor(darkMode ? "#101E32" : "#FFFFFF"));
        for (Button button : buttons) {
            // Clearing the tint and the state list animator lets the flat background colour show
            // as set.
            button.setBackgroundTintList(null);
            button.setStateListAnimator(null);
            button.setBackgroundColor(Color.parseColor(darkMode ? "#243C58" : "#E3EDFA"));
            button.setTextColor(Color.parseColor(darkMode ? "#EDF5FF" : "#1A2C43"));
        }
        injectThemeStyle();
    }

    /**
     * Links both sides. The controller stores behavior; if behavior.owner points elsewhere, it is
     * set to this and the call repeats, which then returns at once because behaviorLink already
     * matches.
     */
    public void setBehaviorCallback(BehaviorLink behavior) {
        if (this.behaviorLink != behavior) {
            this.behaviorLink = behavior;
            if ((WebViewController) behavior.owner != this) {
                behavior.owner = this;
                setBehaviorCallback(behavior);
            }
        }
    }

    public void destroyWebView() {
        // Calls after the first do nothing.
        if (destroyed) {
            return;
        }
        destroyed = true;
        // Incrementing generation makes any pending CookieCallback or CookieRestoreCallback stop
        // when it fires.
        generation++;
        ValueCallback<Uri[]> callback = this.filePathCallback;
        // The page may be waiting on a chooser, so it gets a null answer before the view goes
        // away.
        if (callback != null) {
            callback.onReceiveValue(null);
            this.filePathCallback = null;
        }
        WebView view = this.webView;
        // Loading about:blank and clearing history and cache empty the view before it leaves the
        // container and is destroyed.
        view.stopLoading();
        view.loadUrl("about:blank");
        view.clearHistory();
        view.clearCache(true);
        container.removeView(view);
        view.destroy();
        // Cookies and web storage are cleared through the process-wide CookieManager and
        // WebStorage, not just for this view; the null callback means nothing waits for the
        // removal.
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    // Returns true when the URL must not be loaded in the WebView.
    public boolean handleExternalUrl(String url) {
        Context context = this.context;
        // App URLs return false and load in the WebView. Other URLs return true, meaning the
        // WebView must not load them. The exception is HTTPS links to the two payment hosts with
        // no user info and the default port (-1 or 443), which return false.
        if (!UrlPolicy.isAppUrl(url)) {
            try {
                URI uri = URI.create(url);
                // For example, a payment host on port 8443 fails the port test and is treated as
                // external.
                if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
                        && (uri.getPort() == -1 || uri.getPort() == 443)) {
                    // Payment gateway pages stay inside the WebView.
                    if ("gateway.moneris.com".equalsIgnoreCase(uri.getHost())) {
                        return false;
                    }
                    if ("gatewayt.moneris.com".equalsIgnoreCase(uri.getHost())) {
                        return false;
                    }
                }
            } catch (RuntimeException e) {
                // Malformed URLs are handled like any other external link.
            }
            // Of the remaining links, only https, mailto, tel and geo are offered to another app.
            // Other schemes, plain http included, are dropped but still reported as handled, and a
            // toast appears when no app can take the intent.
            Uri parsed = Uri.parse(url);
            String scheme = parsed.getScheme();
            if ("https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)
                    || "geo".equalsIgnoreCase(scheme)) {
                try {
                    context.startActivity(new Intent("android.intent.action.VIEW", parsed));
                } catch (RuntimeException e) {
                    Toast.makeText(context, "Aucune application ne peut ouvrir ce lien.", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Converts dp to pixels with rounding; 16 at density 2.75 gives 44.
     */
    public int toPixels(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The label keeps its given case at 13 sp with no minimum width; the caller still has to add
     * the button to a layout.
     */
    public Button createButton(String label, View.OnClickListener listener) {
        Button button = new Button(this.context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13.0F);
        button.setMinWidth(0);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Hides the WebView and progress bar and shows the message with the retry button;
     * CookieRestoreCallback makes the WebView visible again after a successful restore.
     */
    public void showError(String message) {
        progressBar.setVisibility(View.GONE);
        TextView text = this.errorText;
        text.setText(message);
        text.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    // Keeps at most the first 5120 characters.
    public static CharSequence truncateText(String input) {
        CharSequence sequence = input;
        // A null input is returned as null. A 6000-character string comes back as its first 5120
        // characters, and shorter strings are returned unchanged.
        if (input == null) {
            return input;
        }
        return input.length() > 5120 ? input.subSequence(0, 5120) : sequence;
    }

    // Clears all cookies, puts the stored session cookie back and then reloads the last page.
    public void restoreSession() {
        // Does nothing after teardown, or before any app page has started loading, since
        // pendingUrl is still null then.
        if (!destroyed) {
            String url = this.pendingUrl;
            if (url != null) {
                // The pre-incremented generation becomes this request's token; a later restore or
                // teardown bumps it again, and the earlier chain stops.
                int requestGeneration = ++generation;
                Iterator<Cookie> iterator = cookieStore.cookieJar.load(ApiClient.baseUrl).iterator();
                String sessionCookie;
                while (true) {
                    if (!iterator.hasNext()) {
                        sessionCookie = null;
                        break;
                    }
                    Cookie cookie = iterator.next();
                    // Only the first cookie named PHPSESSID is used. It is rebuilt as a cookie
                    // string of name=value followed by fixed path and security attributes.
                    if ("PHPSESSID".equals(cookie.name())) {
                        sessionCookie = Strings.concatenate(new StringBuilder().append(cookie.name()).append("="), cookie.value(),
                                "; Path=/; Secure; HttpOnly; SameSite=Lax");
                        break;
                    }
                }
                // Without a stored session cookie there is nothing to restore, so UiTask 5 is
                // posted on the UI handler instead.
                if (sessionCookie == null) {
                    MainActivity main = this.activityHolder.activity;
                    main.uiHandler.post(new UiTask(main, 5));
                    return;
                }
                CookieManager instance = CookieManager.getInstance();
                // Cookies are cleared first, and the session cookie is set only in CookieCallback
                // after the removal completes, so the removal cannot erase it.
                instance.removeAllCookies(new CookieCallback(this, requestGeneration, instance, sessionCookie, url));
            }
        }
    }
}
