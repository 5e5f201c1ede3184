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

/**
 * Positive button of the update dialog. If a file name is set it is downloaded into the cache
 * directory; otherwise the site's install page opens.
 */
public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final String fileName;
    public final MainActivity activity;
    public final String siteUrl;

    public UpdateDialogClickListener(String str, String str2, MainActivity mainActivity) {
        this.fileName = str;
        this.activity = mainActivity;
        this.siteUrl = str2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String str = this.fileName;
        Intrinsics.checkNotNullParameter(str, "$file");
        MainActivity mainActivity = this.activity;
        String str2 = this.siteUrl;
        Intrinsics.checkNotNullParameter(str2, "$siteURL");
        // An empty fileName means no direct download, so the browser page is used instead.
        if (str.length() > 0) {
            File file = new File(mainActivity.getCacheDir(), str);
            AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(mainActivity);
            confirmDialogBuilder.setTitle(R.string.update_available);
            // Progress text starts at 0.
            confirmDialogBuilder.setMessage(mainActivity.getString(R.string.downloading_update, 0));
            confirmDialogBuilder.setCancelable(false);
            AlertDialog dialog = confirmDialogBuilder.create();
            dialog.show();
            // The download runs off the UI thread, and the dialog shown above is passed along with
            // it.
            new Thread(new UiTaskRunnable(str, file, mainActivity, dialog)).start();
            return;
        }
        // The path is appended to siteUrl as is, so a trailing slash on siteUrl would give a
        // double slash.
        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str2.concat("/install.php#android-apk"))));
    }
}
