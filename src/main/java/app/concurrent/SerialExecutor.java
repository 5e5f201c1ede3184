/*
 * Queues runnables and passes them to the delegate one at a time: execute wraps each in a kind 0
 * DispatchTask whose finally calls runNext, so a task starts only after the previous one finishes
 * or throws. The task queue and active are guarded by lock.
 */
package app.concurrent;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

// Runs submitted tasks one after another on the delegate executor.
public final class SerialExecutor implements Executor {

    public Runnable active;
    public final Executor delegate;
    public final ArrayDeque tasks = new ArrayDeque();
    public final Object lock = new Object();

    public SerialExecutor(BackgroundExecutor executor) {
        this.delegate = executor;
    }

    public final void runNext() {
        synchronized (this.lock) {
            Runnable runnable = (Runnable) this.tasks.poll();
            this.active = runnable;
            if (runnable != null) {
                this.delegate.execute(runnable);
            }
        }
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        synchronized (this.lock) {
            this.tasks.add(new DispatchTask(this, 0, runnable));
            // active is null only when nothing is queued to run, so this starts the chain;
            // otherwise the running task's runNext picks the new one up.
            if (this.active == null) {
                runNext();
            }
        }
    }
}
