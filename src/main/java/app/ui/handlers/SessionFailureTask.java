/*
 * Runnable posted when a session operation fails, with which choosing the recovery. 0 logs a
 * failed restore and resets to logged out: loading off, token cleared and login mode NONE. 1 logs
 * a failed silent refresh and shows the login screen. Any other value does the same for a
 * background refresh and also marks the session expired.
 */
package app.ui.handlers;

import net.milelia.android.ui.MainActivity;

import app.vpn.AppLog;
import kotlin.jvm.internal.Intrinsics;

/** Runs UI-thread recovery paths when restoring or refreshing a session fails. */
public final class SessionFailureTask implements Runnable {

    public final int which;

    public final Exception error;

    public final MainActivity activity;

    public SessionFailureTask(Exception exc, MainActivity mainActivity, int which) {
        this.which = which;
        this.error = exc;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int which = this.which;
        MainActivity mainActivity = this.activity;
        Exception exc = this.error;
        switch (which) {
            case 0:
                Intrinsics.checkNotNullParameter(exc, "$e");
                AppLog.log("Failed to restore session: " + exc.getMessage());
                mainActivity.setLoading(false);
                mainActivity.setAuthToken(null);
                mainActivity.setLoginMode(LoginMode.NONE);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(exc, "$e");
                AppLog.log("Silent refresh failed: " + exc.getMessage());
                mainActivity.showLoginScreen();
                return;
            default:
                Intrinsics.checkNotNullParameter(exc, "$e");
                AppLog.log("Background refresh failed: " + exc.getMessage());
                mainActivity.showLoginScreen();
                // Set after showLoginScreen runs, so that call still sees the flag's previous
                // value.
                mainActivity.sessionExpired = true;
                return;
        }
    }
}
