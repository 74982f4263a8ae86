/*
 * Reads a chooser result directly: every ClipData item first, else the single data URI, and null
 * unless the result was OK.
 */
package stub;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the WebView engine's stand-in: Robolectric has no WebView provider, which is what reads a
 * file chooser's result. Like the real one, it gives the picked documents, or null when cancelled.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != android.app.Activity.RESULT_OK || data == null) return null;
        if (data.getClipData() != null) {
            Uri[] uris = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
            return uris;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
