/*
 * Every request is built from baseUrl plus a path and run asynchronously. It is answered through a
 * ResponseListener with the HTTP status and body text, or with status 0 and an empty body when
 * anything fails. Cookies flow through one SessionCookieJar: it loads them from the preferences
 * when built, the client sends and updates them on each call, storeSessionCookie fills them from
 * WebView headers, and the full set is written back after every change.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The site's JSON API over one OkHttp client. The cookies, the PHPSESSID session among them, are
 * kept in the app's SharedPreferences so that a session survives a restart.
 */
public final class ApiClient {
    public static ApiClient instance;
    /** The site: the API, the dashboard pages and the cookies all live under this address. */
    public static String baseUrl = "https://portal.example";

    public final SessionCookieJar cookieJar;
    public final OkHttpClient httpClient;

    public ApiClient(Context context) {
        // Opened through the application context in private mode; building the jar loads the saved
        // cookies at once.
        cookieJar = new SessionCookieJar(context.getApplicationContext()
                .getSharedPreferences("truetrace_prefs", Context.MODE_PRIVATE));
        httpClient = new OkHttpClient.Builder().cookieJar(cookieJar).build();
    }

    public void getJson(String path, ResponseListener listener) {
        // Plain concatenation, so the path needs its leading slash, as in /x.
        send(new Request.Builder().url(baseUrl + path).build(), listener);
    }

    public void postJson(String path, JSONObject payload, ResponseListener listener) {
        RequestBody body = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
        send(new Request.Builder().url(baseUrl + path).post(body).build(), listener);
    }

    private void send(Request request, ResponseListener listener) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed or cancelled call gives status 0 and an empty body.
                listener.onResponse(0, "");
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try (Response reply = response) {
                    body = reply.body().string();
                } catch (IOException e) {
                    // A body that can't be read counts as a failure with status 0, even though a
                    // status arrived.
                    listener.onResponse(0, "");
                    return;
                }
                listener.onResponse(response.code(), body);
            }
        });
    }

    public void clearSession() {
        cookieJar.clear();
    }

    public boolean hasValidCookies() {
        // Any unexpired cookie for the site counts, whatever its name.
        return !cookieJar.load(baseUrl).isEmpty();
    }

    public boolean isLoggedIn() {
        for (Cookie cookie : cookieJar.load(baseUrl)) {
            // Only the presence of PHPSESSID matters; its value is not checked.
            if ("PHPSESSID".equals(cookie.name())) return true;
        }
        return false;
    }

    /** Takes the cookies of a Cookie header ("a=1; b=2"), such as the WebView's, for the site. */
    public void storeSessionCookie(String header) {
        if (header == null) return;
        HttpUrl site = HttpUrl.get(baseUrl);
        ArrayList<Cookie> cookies = new ArrayList<>();
        for (String pair : header.split(";")) {
            // "a=1; t=x=y; junk" gives a with value 1 and t with value x=y. junk has no = and is
            // skipped, as is a pair that starts with =.
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            // Host-only on the site's host with path /. With no expiry set, OkHttp dates it far in
            // the future, so saveFromResponse keeps it.
            cookies.add(new Cookie.Builder().name(pair.substring(0, eq).trim()).value(pair.substring(eq + 1).trim())
                    .hostOnlyDomain(site.host()).path("/").build());
        }
        // Going through saveFromResponse replaces any cookie with the same name, domain and path,
        // and persists the result.
        cookieJar.saveFromResponse(site, cookies);
    }

    /** The body's "error" message when it has one, else the fallback. */
    public static String parseError(String body, String fallback) {
        try {
            String error = new JSONObject(body).optString("error", "");
            // An "error" that is missing or empty, or a body that is not a JSON object, gives the
            // fallback.
            return error.isEmpty() ? fallback : error;
        } catch (JSONException | NullPointerException e) {
            return fallback;
        }
    }

    /** Cookies in memory and in the preferences, as Set-Cookie lines under "session_cookies". */
    public static final class SessionCookieJar implements CookieJar {
        public final SharedPreferences prefs;
        public final ArrayList<Cookie> cookies = new ArrayList<>();

        public SessionCookieJar(SharedPreferences prefs) {
            this.prefs = prefs;
            // If baseUrl does not parse, no saved line is read back; lines Cookie.parse cannot
            // read are dropped.
            HttpUrl site = HttpUrl.parse(baseUrl);
            for (String line : prefs.getStringSet("session_cookies", new HashSet<>())) {
                Cookie cookie = site == null ? null : Cookie.parse(site, line);
                if (cookie != null) cookies.add(cookie);
            }
        }

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
            for (Cookie cookie : received) {
                for (int i = cookies.size() - 1; i >= 0; i--) {
                    Cookie old = cookies.get(i);
                    // A cookie's identity is name, domain and path together, so the same name on
                    // another path is kept apart.
                    if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path())) {
                        cookies.remove(i);
                    }
                }
                // An expiry in the past is how a server deletes a cookie.
                if (cookie.expiresAt() > System.currentTimeMillis()) cookies.add(cookie);
            }
            persist();
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            ArrayList<Cookie> matching = new ArrayList<>();
            for (Cookie cookie : cookies) {
                // Expired cookies stay in the list but are never sent; matches checks domain, path
                // and the secure flag.
                if (cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) matching.add(cookie);
            }
            return matching;
        }

        public ArrayList<Cookie> load(String url) {
            HttpUrl parsed = HttpUrl.parse(url);
            // An unparseable URL yields an empty list; the cast holds because loadForRequest
            // always builds an ArrayList.
            return parsed == null ? new ArrayList<>() : (ArrayList<Cookie>) loadForRequest(parsed);
        }

        public synchronized void clear() {
            cookies.clear();
            persist();
        }

        private void persist() {
            // Replaces the whole saved set each time. Both callers hold the jar's lock, so the
            // list can't change mid-copy, and apply writes in the background.
            Set<String> lines = new HashSet<>();
            // Each line is the cookie's Set-Cookie form, which Cookie.parse reads back in the
            // constructor.
            for (Cookie cookie : cookies) lines.add(cookie.toString());
            prefs.edit().putStringSet("session_cookies", lines).apply();
        }
    }
}
