/*
 * Runnable that applies a successful LoginResult to MainActivity, with which choosing the
 * occasion. Each case first copies the token, name and email into the activity's fields and pushes
 * the token and user info through the setters. 0 is a cached-session restore, 1 a refresh after
 * the network returns, 2 a refresh that updates the server label, 3 an interactive login, and any
 * other value a background refresh. Cases 0 and 3 also clear the loading state. Case 1, case 3 and
 * case 0 (unless the login was imported) switch to SERVER mode before refreshing the views.
 */
package app.ui.handlers;

import net.milelia.android.ui.MainActivity;

import app.vpn.AppLog;
import app.vpn.LoginResult;
import ui.binding.MainBinding;
import kotlin.jvm.internal.Intrinsics;

/** Applies successful cached-session and login responses back on the main-screen UI state. */
public final class SessionRestoreTask implements Runnable {

    /**
     * Values above 3, and negative values, all take the background-refresh branch.
     */
    public final int which;

    public final MainActivity activity;

    public final LoginResult result;

    public SessionRestoreTask(MainActivity mainActivity, LoginResult loginResult, int which) {
        this.which = which;
        this.activity = mainActivity;
        this.result = loginResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int which = this.which;
        LoginResult loginResult = this.result;
        MainActivity mainActivity = this.activity;
        switch (which) {
            case 0:
                Intrinsics.checkNotNullParameter(loginResult, "$result");
                // Every branch writes the same three values to the fields and then hands them to
                // setAuthToken and setUserInfo.
                mainActivity.authToken = loginResult.authToken;
                mainActivity.userName = loginResult.userName;
                mainActivity.userEmail = loginResult.userEmail;
                mainActivity.setAuthToken(loginResult.authToken);
                // setUserInfo takes the email first, then the name.
                mainActivity.setUserInfo(loginResult.userEmail, loginResult.userName);
                AppLog.log("Session restored");
                mainActivity.setLoading(false);
                // After a cached restore, an imported login keeps its mode and its views are not
                // refreshed.
                if (mainActivity.loginMode != LoginMode.IMPORTED) {
                    mainActivity.setLoginMode(LoginMode.SERVER);
                    mainActivity.refreshViews();
                    return;
                }
                return;
            case 1:
                Intrinsics.checkNotNullParameter(loginResult, "$result");
                mainActivity.authToken = loginResult.authToken;
                mainActivity.userName = loginResult.userName;
                mainActivity.userEmail = loginResult.userEmail;
                mainActivity.setAuthToken(loginResult.authToken);
                mainActivity.setUserInfo(loginResult.userEmail, loginResult.userName);
                AppLog.log("Session refreshed after network restore");
                // Unlike case 0, this switches to SERVER mode even when the login was imported.
                mainActivity.setLoginMode(LoginMode.SERVER);
                mainActivity.refreshViews();
                return;
            case 2:
                Intrinsics.checkNotNullParameter(loginResult, "$result");
                mainActivity.authToken = loginResult.authToken;
                mainActivity.userName = loginResult.userName;
                mainActivity.userEmail = loginResult.userEmail;
                mainActivity.setAuthToken(loginResult.authToken);
                mainActivity.setUserInfo(loginResult.userEmail, loginResult.userName);
                // The label and views are updated only in SERVER mode; in other modes only the new
                // credentials are stored.
                if (mainActivity.loginMode == LoginMode.SERVER) {
                    MainBinding mainBinding = mainActivity.binding;
                    if (mainBinding != null) {
                        String email = mainActivity.userEmail;
                        // A null email is shown as an empty label.
                        if (email == null) {
                            email = "";
                        }
                        mainBinding.serverLabel.setText(email);
                        mainActivity.refreshViews();
                        return;
                    }
                    // binding must be initialized before this task runs in SERVER mode; while it
                    // is null, this call throws.
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                return;
            case 3:
                Intrinsics.checkNotNullParameter(loginResult, "$result");
                mainActivity.authToken = loginResult.authToken;
                mainActivity.userName = loginResult.userName;
                mainActivity.userEmail = loginResult.userEmail;
                mainActivity.setAuthToken(loginResult.authToken);
                mainActivity.setUserInfo(loginResult.userEmail, loginResult.userName);
                AppLog.log("Login successful");
                MainBinding mainBinding2 = mainActivity.binding;
                if (mainBinding2 != null) {
                    // Clears the typed username and password after a successful login, before
                    // loading is turned off and SERVER mode is entered.
                    mainBinding2.usernameInput.getText().clear();
                    MainBinding mainBinding3 = mainActivity.binding;
                    if (mainBinding3 != null) {
                        mainBinding3.passwordInput.getText().clear();
                        mainActivity.setLoading(false);
                        mainActivity.setLoginMode(LoginMode.SERVER);
                        mainActivity.refreshViews();
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            default:
                // Updates the credentials and views but leaves the loading state and login mode
                // unchanged.
                Intrinsics.checkNotNullParameter(loginResult, "$result");
                mainActivity.authToken = loginResult.authToken;
                mainActivity.userName = loginResult.userName;
                mainActivity.userEmail = loginResult.userEmail;
                mainActivity.setAuthToken(loginResult.authToken);
                mainActivity.setUserInfo(loginResult.userEmail, loginResult.userName);
                AppLog.log("Background session refresh OK");
                mainActivity.refreshViews();
                return;
        }
    }
}
