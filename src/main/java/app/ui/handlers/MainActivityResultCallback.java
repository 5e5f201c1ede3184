/*
 * Shared result handler for the main activity's launchers; the action code given at construction
 * says which kind of result arrives. Code 0 handles the VPN permission request and code 1 a picked
 * document. Code 2 handles the settings screen's reply. Any other code checks again whether a
 * pending update file can now be installed.
 */
package app.ui.handlers;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.File;

import net.milelia.android.R;
import net.milelia.android.ui.MainActivity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class MainActivityResultCallback implements ActivityResultCallback {
    public final int action;
    public final MainActivity activity;

    public MainActivityResultCallback(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.action) {
            case 0:
                ActivityResult result = (ActivityResult) obj;
                // -1 is Activity.RESULT_OK. Any other result, including a cancelled request, shows
                // a toast instead of starting.
                if (result.getResultCode() == -1) {
                    this.activity.startVpn();
                    return;
                } else {
                    Toast.makeText(this.activity, R.string.vpn_permission_title, Toast.LENGTH_SHORT).show();
                    return;
                }
            case 1:
                Uri uri = (Uri) obj;
                // A null Uri means the picker closed without a choice, so nothing is imported.
                if (uri != null) {
                    this.activity.importConfig(uri);
                    return;
                }
                return;
            case 2:
                ActivityResult result2 = (ActivityResult) obj;
                if (result2.getResultCode() == -1) {
                    Intent intent = result2.getData();
                    if (intent != null && intent.getBooleanExtra("start_import", false)) {
                        this.activity.importLauncher.launch(new String[]{"*/*"});
                        return;
                    }
                    return;
                }
                return;
            default:
                ActivityResult result3 = (ActivityResult) obj;
                File file = this.activity.pendingApk;
                // Below API 26 there is no per-app install permission to check, so only the file's
                // presence counts. pendingApk is cleared before installing so a later result
                // cannot start the same install again.
                if (file != null && file.exists() && (Build.VERSION.SDK_INT < 26 || this.activity.getPackageManager().canRequestPackageInstalls())) {
                    this.activity.pendingApk = null;
                    MainActivity mainActivity = this.activity;
                    mainActivity.installUpdate(file);
                    return;
                }
                return;
        }
    }
}
