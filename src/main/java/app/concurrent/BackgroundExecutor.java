package app.concurrent;

import java.util.concurrent.Executor;

/**
 * Runs each task on a new background thread; SerialExecutor puts them in order.
 */
public final class BackgroundExecutor implements Executor {

    @Override
    public void execute(Runnable runnable) {
        new Thread(runnable).start();
    }
}
