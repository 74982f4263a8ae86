/*
 * Turns one download into a single ResponseListener call with an empty body. The status is the
 * reply's own on a non-2xx reply, 200 once the bytes are written, and 0 on any failure.
 */
package transfer;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

import app.ui.ResponseListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Writes a download's body to the chosen document. Anything but a 2xx answer, a redirect among
 * them, is reported with its status and nothing is written; a failure is reported as status 0.
 */
public final class SaveDownloadCallback implements Callback {
    public final ResponseListener listener;
    public final ContentResolver resolver;
    public final Uri uri;

    public SaveDownloadCallback(ResponseListener listener, ContentResolver resolver, Uri uri) {
        this.listener = listener;
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        listener.onResponse(0, "");
    }

    @Override
    public final void onResponse(Call call, Response response) {
        // Closing the reply on every path frees its connection, whichever branch returns.
        try (Response reply = response) {
            if (!reply.isSuccessful()) {
                listener.onResponse(reply.code(), "");
                return;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // Reads the whole body into memory, then writes it in one call.
                out.write(reply.body().bytes());
            }
        } catch (IOException | RuntimeException e) {
            listener.onResponse(0, "");
            return;
        }
        // Reached only when the write and both closes succeeded.
        listener.onResponse(200, "");
    }
}
