/*
 * One static factory: each handler it returns runs its messages on the given looper's thread.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

public final class AsyncHandlerFactory {
    /** A Handler whose messages are asynchronous, so sync barriers do not hold them (API 28+). */
    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
