package app.executor;

/** Common base of the app's executors, SharedInstance and ThreadDispatcher. */
public abstract class ExecutorBase {
}
