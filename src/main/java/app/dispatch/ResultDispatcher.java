package app.dispatch;

import app.concurrent.ResultLauncher;

import net.milelia.android.ui.MainActivity;

/**
 * Delivers one result to its launcher on the UI thread of the main activity.
 */
public final class ResultDispatcher implements Runnable {

    public final ResultLauncher launcher;
    public final MainActivity activity;
    public final int result;

    public ResultDispatcher(ResultLauncher launcher, MainActivity activity, int result) {
        this.launcher = launcher;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        this.launcher.launch(this.result);
    }
}
