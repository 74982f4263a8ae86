/*
 * Creates Android Handlers whose messages are asynchronous where the platform allows it. When it
 * does not, an ordinary handler on the same looper is returned instead.
 */
package app.concurrent;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.executor.ExecutorBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;

public final class ThreadDispatcher extends ExecutorBase {
    public final Object lock = new Object();
    public volatile Handler handler;

    public ThreadDispatcher() {
        Executors.newFixedThreadPool(4, new WorkerThreadFactory());
    }

    public static Handler createHandler(Looper looper) {
        // From API 28 on, the asynchronous handler is publicly available, so creation is
        // delegated.
        if (Build.VERSION.SDK_INT >= 28) {
            return AsyncHandlerFactory.create(looper);
        }

        // Older releases only offer the asynchronous handler through a hidden constructor.
        try {
            Class<?>[] signature = {Looper.class, Handler.Callback.class, boolean.class};
            Constructor<Handler> constructor = Handler.class.getDeclaredConstructor(signature);
            // The arguments are the looper, a null callback and true for the async flag. If
            // reflection fails in any of the caught ways, the caller still gets a working ordinary
            // Handler.
            Object[] args = {looper, null, true};
            return constructor.newInstance(args);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException unavailable) {
            return new Handler(looper);
        } catch (InvocationTargetException unavailable) {
            return new Handler(looper);
        }
    }
}
