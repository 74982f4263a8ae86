/*
 * Wraps one DownloadResultHandler, fixed at construction, so ResponseTask can deliver to it later.
 */
package relay;

import download.DownloadResultHandler;

/** A result on its way to the UI thread, where ResponseTask hands it to its receiver. */
public final class PendingResult {
    public final DownloadResultHandler receiver;

    public PendingResult(DownloadResultHandler receiver) {
        this.receiver = receiver;
    }
}
