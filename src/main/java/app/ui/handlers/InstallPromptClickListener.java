/*
 * Handles clicks on the buttons of install-related dialogs on the main activity. The action is
 * fixed by the kind given at construction. Each click reads that kind, performs one step on the
 * activity and returns, ignoring both the dialog and the index of the pressed button.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.vpn.ApiClient;
import net.milelia.android.ui.MainActivity;

/**
 *  * kind 0: continues after the prompt
 *  * kind 1: opens the "install unknown apps" settings for this app
 *  * kind 2: clears the pending dialog
 *  * otherwise: opens the install page in the browser
 */
public final class InstallPromptClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public InstallPromptClickListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Intent intent;
        Uri uri;
        int kind = this.kind;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                mainActivity.continueAfterPrompt();
                return;
            }
            case 1: {
                // The package: URI limits the settings screen to this app. The intent goes through
                // the activity's settingsLauncher rather than a plain startActivity.
                uri = Uri.parse("package:" + mainActivity.getPackageName());
                intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri);
                mainActivity.settingsLauncher.launch(intent);
                return;
            }
            case 2: {
                // Only the reference to the pending dialog is dropped; no other activity state is
                // reset.
                mainActivity.pendingDialog = null;
                return;
            }
            default: {
                // The page address is built from the API client's current base URL, so it follows
                // whatever host that client returns at click time.
                uri = Uri.parse(ApiClient.getBaseUrl().concat("/install.php#android-apk"));
                mainActivity.startActivity(new Intent("android.intent.action.VIEW", uri));
                return;
            }
        }
    }
}
