/*
 * Routes clicks from several views of the main screen to the activity, with the action picked by
 * the kind fixed at construction. Most kinds call a single activity method. The tap-counter kind
 * keeps its count and last tap time in activity fields; on the fifth quick tap it snapshots the
 * profile source and both configs, clears the selected server and the current profile, and starts
 * a background ServerTask that fetches the test directory. The two menu kinds build a popup
 * anchored on the clicked view and pass its item clicks to a MenuItemClickHandler of the matching
 * kind.
 */
package app.ui.handlers;

import android.os.SystemClock;
import android.view.View;
import android.widget.PopupMenu;

import app.vpn.AppLog;
import app.vpn.ConnectionController;
import app.vpn.ConnectionState;
import app.vpn.StatusManager;
import app.vpn.VpnProfile;
import kotlin.jvm.internal.Intrinsics;
import net.milelia.android.R;
import net.milelia.android.ui.MainActivity;

/**
 *  * kind 0, 1: submit the login
 *  * kind 2: runs the logged-in or logged-out action, depending on whether a token is set
 *  * kind 3: five quick taps switch to test mode and fetch the test directory
 *  * kind 4: sign up / forgot password / import profile menu
 *  * kind 5, 6: profile button action
 *  * otherwise: main menu (log out, settings, log, updates, account, about)
 */
public final class MainClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        // This is passed to ServerTask as its kind; there, kind 5 fetches the test directory with
        // the token.
        int testFetchKind = 5;
        int kind = this.kind;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                mainActivity.submitLogin();
                return;
            }
            case 1: {
                mainActivity.submitLogin();
                return;
            }
            case 2: {
                // prepareAction runs before either branch, whatever the login state.
                mainActivity.prepareAction();
                if (mainActivity.authToken != null) {
                    mainActivity.onLoggedInAction();
                    return;
                } else {
                    mainActivity.onLoggedOutAction();
                    return;
                }
            }
            case 3: {
                MainActivity activity = this.activity;
                // Taps are ignored while the test source is active, so test mode cannot be entered
                // a second time on top of itself.
                if (activity.profileSource != ProfileSource.TEST) {
                    // Taps more than 1.5 s apart restart the count.
                    long now = SystemClock.elapsedRealtime();
                    // Example: taps at 0, 900, 1800, 2700 and 3600 ms count 1 through 5 and
                    // trigger the switch. A tap at 5200 ms after one at 3600 ms is 1600 ms later
                    // and resets the count to 1.
                    if (now - activity.lastTapTime > 1500) {
                        activity.tapCount = 1;
                    } else {
                        activity.tapCount++;
                    }
                    activity.lastTapTime = now;
                    if (activity.tapCount >= 5) {
                        // The count is cleared before the login check, so even a refused attempt
                        // needs five new taps.
                        activity.tapCount = 0;
                        String authToken = activity.authToken;
                        if (authToken == null) {
                            String message = activity.getString(R.string.unable_to_connect);
                            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                            activity.showError(message);
                            AppLog.log("Test mode: not logged in");
                            return;
                        }
                        // Any state other than DISCONNECTED is forcibly dropped before the profile
                        // fields are touched.
                        if (StatusManager.status.status != ConnectionState.DISCONNECTED) {
                            ConnectionController.instance.forceDisconnect();
                        }
                        // The current source and both configs are copied into the saved fields;
                        // after that, the selected server and the current profile are cleared.
                        activity.savedProfileSource = activity.profileSource;
                        activity.savedPrimaryConfig = activity.primaryConfig;
                        activity.savedSecondaryConfig = activity.secondaryConfig;
                        activity.selectedServer = null;
                        VpnProfile.current = null;
                        // The fetch runs on a new thread and nothing here waits for it. Its result
                        // reaches the screen only through the UI-thread tasks that ServerTask
                        // posts.
                        new Thread(new ServerTask(authToken, activity, testFetchKind)).start();
                        return;
                    }
                    return;
                }
                return;
            }
            case 4: {
                Intrinsics.checkNotNull(view);
                PopupMenu popupMenu = new PopupMenu(mainActivity, view);
                // The item ids are 1 for sign up, 3 for forgot password and 2 for import profile.
                // The order argument shows them in that sequence, and the kind 1 handler receives
                // these ids.
                popupMenu.getMenu().add(0, 1, 0, R.string.sign_up);
                popupMenu.getMenu().add(0, 3, 1, R.string.forgot_password);
                popupMenu.getMenu().add(0, 2, 2, R.string.import_profile);
                int menuKind = 1;
                popupMenu.setOnMenuItemClickListener(new MenuItemClickHandler(mainActivity, menuKind));
                popupMenu.show();
                return;
            }
            case 5: {
                mainActivity.handleProfileClick();
                return;
            }
            case 6: {
                mainActivity.handleProfileClick();
                return;
            }
            default: {
                Intrinsics.checkNotNull(view);
                PopupMenu popupMenu = new PopupMenu(mainActivity, view);
                ProfileSource profileSource = mainActivity.profileSource;
                ProfileSource serverSource = ProfileSource.SERVER;
                // Log out is added only for the server source. My account is always listed, but it
                // is enabled only for the server or test source.
                int serverFlag = profileSource == serverSource ? 1 : 0;
                boolean accountEnabled = serverFlag != 0 || profileSource == ProfileSource.TEST;
                if (serverFlag != 0) {
                    popupMenu.getMenu().add(0, 5, 0, R.string.log_out);
                }
                popupMenu.getMenu().add(0, 1, 1, R.string.settings);
                popupMenu.getMenu().add(0, 2, 2, R.string.view_log);
                popupMenu.getMenu().add(0, 4, 3, R.string.check_for_updates);
                popupMenu.getMenu().add(0, 6, 4, R.string.my_account).setEnabled(accountEnabled);
                popupMenu.getMenu().add(0, 3, 5, R.string.about);
                // The kind 0 handler receives ids 5 for log out, 1 for settings, 2 for log, 4 for
                // updates, 6 for account and 3 for about.
                popupMenu.setOnMenuItemClickListener(new MenuItemClickHandler(mainActivity, 0));
                popupMenu.show();
                return;
            }
        }
    }
}
