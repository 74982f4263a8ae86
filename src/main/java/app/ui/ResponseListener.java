/*
 * A single callback method, so a lambda or a small class can take any API reply.
 */
package app.ui;

/**
 * Receives an API reply: the HTTP status, 0 when the request failed, and the body. ApiClient calls
 * it on OkHttp's thread, so implementations move to the UI thread themselves.
 */
public interface ResponseListener {
    void onResponse(int statusCode, String body);
}
