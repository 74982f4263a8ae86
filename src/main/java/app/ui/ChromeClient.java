/*
 * Handles WebView chrome events for the WebViewController screen. Page progress feeds the
 * controller's progress bar. Popup windows open only for user gestures and are handed to a
 * PopupClient. File chooser requests go through the activity's second result launcher, and the
 * pending callback is kept in the controller.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import one.truetrace.app.MainActivity;

public final class ChromeClient extends WebChromeClient {
    public final WebViewController owner;

    public final ActivityHolder launcher;

    public final MainActivity activity;

    public ChromeClient(WebViewController owner, ActivityHolder launcher, MainActivity activity) {
        this.owner = owner;
        this.launcher = launcher;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        this.owner.progressBar.setProgress(newProgress);
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message msg) {
        // Returning false refuses popups that a user gesture did not start.
        if (!userGesture) return false;

        // The popup view is never added to a layout; it exists only so that PopupClient can catch
        // its first navigation.
        WebView popup = new WebView(this.activity);
        popup.setWebViewClient(new PopupClient(this));

        // Handing the new view through the transport and sending the message completes the window
        // creation the page asked for.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        transport.setWebView(popup);
        msg.sendToTarget();
        return true;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        WebViewController s = this.owner;

        ValueCallback<Uri[]> previous = s.filePathCallback;
        // Only one chooser can be pending, so an earlier callback is answered with null before it
        // is replaced.
        if (previous != null) {
            previous.onReceiveValue(null);
        }

        s.filePathCallback = filePathCallback;
        s.filePickerOpen = true;
        try {
            Intent intent = fileChooserParams.createIntent();
            this.launcher.activity.secondResultLauncher.launch(intent);
        } catch (RuntimeException exception) {
            s.filePickerOpen = false;
            ValueCallback<Uri[]> cb = s.filePathCallback;
            if (cb != null) {
                Uri[] empty = FileChooserParams.parseResult(0, null);
                cb.onReceiveValue(empty);
                s.filePathCallback = null;
            }
        }
        // Returning true tells WebView that the callback has been taken over, including in the
        // failure path.
        return true;
    }
}
