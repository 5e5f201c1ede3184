/*
 * Applies newly loaded identity and directory data to the main activity. It clears the loading
 * flag, stores the parsed objects, and writes the raw texts to two files in the app's private
 * files directory. Unless the activity is in imported login mode, it then applies the directory,
 * switches to server mode and refreshes the server list.
 */
package app.ui.handlers;

import java.io.File;

import net.milelia.android.ui.MainActivity;

import org.json.JSONObject;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class ConfigApplyRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONObject certData;
    public final String certRaw;
    public final JSONObject dirData;
    public final String dirRaw;

    public ConfigApplyRunnable(MainActivity mainActivity, JSONObject certData, JSONObject dirData, String certRaw, String dirRaw) {
        this.activity = mainActivity;
        this.certData = certData;
        this.dirData = dirData;
        this.certRaw = certRaw;
        this.dirRaw = dirRaw;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        JSONObject certData = this.certData;
        Intrinsics.checkNotNullParameter(certData, "$certData");
        JSONObject dirData = this.dirData;
        Intrinsics.checkNotNullParameter(dirData, "$dirData");
        String certRaw = this.certRaw;
        Intrinsics.checkNotNullParameter(certRaw, "$certRaw");
        String dirRaw = this.dirRaw;
        Intrinsics.checkNotNullParameter(dirRaw, "$dirRaw");
        mainActivity.loadingConfig = false;
        mainActivity.updateLoadingView();
        mainActivity.certData = certData;
        mainActivity.dirData = dirData;
        // The raw text is written rather than the parsed JSON, so later reads get exactly what was
        // received. writeText replaces any earlier contents of the file.
        File certFile = new File(mainActivity.getFilesDir(), "identity.p4en");
        FilesKt.writeText(certFile, certRaw, Charsets.UTF_8);
        File dirFile = new File(mainActivity.getFilesDir(), "directory.p4en");
        FilesKt.writeText(dirFile, dirRaw, Charsets.UTF_8);
        // In imported mode the new data is stored and saved but not applied, and configRequested
        // keeps its current value.
        if (mainActivity.loginMode != LoginMode.IMPORTED) {
            mainActivity.applyDirectory(dirData);
            mainActivity.setLoginMode(LoginMode.SERVER);
            mainActivity.refreshServerList();
            mainActivity.configRequested = false;
        }
    }
}
