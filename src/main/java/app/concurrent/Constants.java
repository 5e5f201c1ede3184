package app.concurrent;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

/**
 * The delayed step of DispatchTask kind 2: kind 1 writes the app's install profile on a
 * background thread.
 */
public final class Constants implements Runnable {

    public final Context context;
    public final int kind;

    public Constants(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        final Context appContext = this.context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProfileInstaller.writeProfile(appContext);
            }
        }).start();
    }
}
