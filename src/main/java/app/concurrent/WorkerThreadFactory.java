/*
 * Wraps each runnable in a new, unstarted thread, numbered from one for each factory instance.
 */
package app.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Names the dispatcher's pool threads worker-thread-1, worker-thread-2 and so on. */
public final class WorkerThreadFactory implements ThreadFactory {
    /**
     * Atomic, so concurrent calls never share a number.
     */
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "worker-thread-" + count.incrementAndGet());
    }
}
