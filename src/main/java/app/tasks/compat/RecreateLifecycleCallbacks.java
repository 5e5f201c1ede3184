package app.tasks.compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches one activity while it is relaunched (TaskRunner kind 4): records the token being
 * recreated and whether the old instance was started or destroyed meanwhile.
 */
public final class RecreateLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public Object activity;
    public Object recreatingToken;
    public boolean started;
    public boolean destroyed;

    public RecreateLifecycleCallbacks(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
        if (this.activity == a) {
            this.started = true;
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }

    // The old instance is let go once it is destroyed.
    @Override
    public void onActivityDestroyed(Activity a) {
        if (this.activity == a) {
            this.activity = null;
            this.destroyed = true;
        }
    }
}
