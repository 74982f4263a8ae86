/*
 * Compares a URL with baseUrl, parsed afresh on every call, by scheme, by host ignoring case, and
 * by port.
 */
package app.web;

import app.ui.ApiClient;

import okhttp3.HttpUrl;

/** Tells the site's own URLs from the others. */
public final class UrlPolicy {
    /** True for a URL on the site's scheme, host and port. */
    public static boolean isAppUrl(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        HttpUrl site = HttpUrl.parse(ApiClient.baseUrl);
        // HttpUrl fills in default ports, so an explicit 443 on https equals an omitted one.
        return parsed != null && site != null && parsed.scheme().equals(site.scheme())
                && parsed.host().equalsIgnoreCase(site.host()) && parsed.port() == site.port();
    }
}
