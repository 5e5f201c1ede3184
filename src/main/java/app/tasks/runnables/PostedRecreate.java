package app.tasks.runnables;

import android.app.Application;

import app.tasks.compat.RecreateLifecycleCallbacks;

/**
 * The two posts around a relaunch (TaskRunner kind 4): kind 1 hands the token being recreated to
 * the callbacks, kind 2 unregisters the callbacks from the application.
 */
public final class PostedRecreate implements Runnable {

    public final Object first;
    public final Object second;
    public final int kind;

    public PostedRecreate(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (this.kind == 1) {
            ((RecreateLifecycleCallbacks) this.first).recreatingToken = this.second;
        } else {
            ((Application) this.first).unregisterActivityLifecycleCallbacks((RecreateLifecycleCallbacks) this.second);
        }
    }
}
