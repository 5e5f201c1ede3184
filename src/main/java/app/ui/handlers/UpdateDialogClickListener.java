/*
 * Handles a click in the update prompt. When a file name is given, it shows a progress dialog that
 * cannot be cancelled and starts a background thread with the file name, the cache file, the
 * activity and that dialog. With an empty name it opens the install page of the site instead.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import app.vpn.UiTaskRunnable;
import androidx.appcompat.app.AlertDialog;
import net.milelia.android.R;
import net.milelia.android.ui.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final String fileName;
    public final MainActivity activity;
    public final String siteUrl;

    public UpdateDialogClickListener(String fileName, String siteUrl, MainActivity mainActivity) {
        this.fileName = fileName;
        this.activity = mainActivity;
        this.siteUrl = siteUrl;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String fileName = this.fileName;
        Intrinsics.checkNotNullParameter(fileName, "$file");
        MainActivity mainActivity = this.activity;
        String siteUrl = this.siteUrl;
        Intrinsics.checkNotNullParameter(siteUrl, "$siteURL");
        // An empty name means falling back to the web page. A non-empty name is resolved inside
        // the app's cache directory.
        if (fileName.length() > 0) {
            File file = new File(mainActivity.getCacheDir(), fileName);
            AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(mainActivity);
            confirmDialogBuilder.setTitle(R.string.update_available);
            // The message starts at 0, and setCancelable(false) keeps the user from dismissing the
            // dialog while the thread runs.
            confirmDialogBuilder.setMessage(mainActivity.getString(R.string.downloading_update, 0));
            confirmDialogBuilder.setCancelable(false);
            AlertDialog dialog = confirmDialogBuilder.create();
            dialog.show();
            // The work runs off the main thread, so this listener returns at once.
            new Thread(new UiTaskRunnable(fileName, file, mainActivity, dialog)).start();
            return;
        }
        // The fixed path and anchor are appended to siteUrl as is. For example, a base that ends
        // in a slash gives a double slash.
        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(siteUrl.concat("/install.php#android-apk"))));
    }
}
