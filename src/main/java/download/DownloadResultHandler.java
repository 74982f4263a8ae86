/*
 * Only the status decides the message; the body plays no part, and the toast uses the controller's
 * context.
 */
package download;

import android.widget.Toast;

import java.io.Serializable;

import app.ui.ResponseListener;
import app.ui.ResponseTask;
import app.ui.WebViewController;

import one.truetrace.app.MainActivity;

import relay.PendingResult;

/**
 * Tells the user how a web page's download ended. The result may come from OkHttp's thread, so it
 * is handed to the UI thread as a PendingResult that ResponseTask delivers back here.
 */
public final class DownloadResultHandler implements ResponseListener {
    public final WebViewController owner;

    public DownloadResultHandler(WebViewController owner) {
        this.owner = owner;
    }

    /**
     * May be called on any thread; the cast requires the controller's context to be the
     * MainActivity.
     */
    @Override
    public final void onResponse(int statusCode, String body) {
        ((MainActivity) owner.context).runOnUiThread(new ResponseTask(new PendingResult(this), statusCode, body, 6));
    }

    public final void deliver(int statusCode, Serializable body) {
        // Only 200 counts as saved: 404 gives impossible (404), and a failed request reported as 0
        // gives impossible (0).
        String message = statusCode == 200 ? "Téléchargement enregistré." : "Téléchargement impossible (" + statusCode + ").";
        Toast.makeText(owner.context, message, Toast.LENGTH_LONG).show();
    }
}
