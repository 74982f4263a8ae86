/*
 * Provides one lazily created, process-wide SharedInstance that owns a ThreadDispatcher, built
 * with double-checked locking.
 */
package app.concurrent;

import app.executor.ExecutorBase;

public final class SharedInstance extends ExecutorBase {
    public static volatile SharedInstance instance;
    public final ThreadDispatcher dispatcher = new ThreadDispatcher();

    public static SharedInstance getInstance() {
        // The volatile read lets callers skip the lock once the instance exists.
        SharedInstance existingInstance = instance;
        if (existingInstance != null) {
            return existingInstance;
        }

        synchronized (SharedInstance.class) {
            // Re-reading under the lock stops two racing threads from each creating an instance.
            existingInstance = instance;
            if (existingInstance == null) {
                existingInstance = new SharedInstance();
                instance = existingInstance;
            }
        }
        return existingInstance;
    }
}
