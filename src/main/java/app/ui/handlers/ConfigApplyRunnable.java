package app.ui.handlers;

import java.io.File;

import net.milelia.android.ui.MainActivity;

import org.json.JSONObject;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * Applies downloaded identity and directory data to MainActivity. The raw text is also written to
 * the app files directory.
 */
public final class ConfigApplyRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONObject certData;
    public final String certRaw;
    public final JSONObject dirData;
    public final String dirRaw;

    public ConfigApplyRunnable(MainActivity mainActivity, JSONObject jSONObject, JSONObject jSONObject2, String str, String str2) {
        this.activity = mainActivity;
        this.certData = jSONObject;
        this.dirData = jSONObject2;
        this.certRaw = str;
        this.dirRaw = str2;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        JSONObject jSONObject = this.certData;
        Intrinsics.checkNotNullParameter(jSONObject, "$certData");
        JSONObject jSONObject2 = this.dirData;
        Intrinsics.checkNotNullParameter(jSONObject2, "$dirData");
        String str = this.certRaw;
        Intrinsics.checkNotNullParameter(str, "$certRaw");
        String str2 = this.dirRaw;
        Intrinsics.checkNotNullParameter(str2, "$dirRaw");
        // Loading is cleared first, so the loading view is already hidden if a later step throws.
        mainActivity.loadingConfig = false;
        mainActivity.updateLoadingView();
        mainActivity.certData = jSONObject;
        mainActivity.dirData = jSONObject2;
        // The raw strings are saved, not the parsed objects.
        File file = new File(mainActivity.getFilesDir(), "identity.p4en");
        FilesKt.writeText(file, str, Charsets.UTF_8);
        File file2 = new File(mainActivity.getFilesDir(), "directory.p4en");
        FilesKt.writeText(file2, str2, Charsets.UTF_8);
        // In IMPORTED mode the data is only stored. The server list, login mode and
        // configRequested are left as they are.
        if (mainActivity.loginMode != LoginMode.IMPORTED) {
            mainActivity.applyDirectory(jSONObject2);
            mainActivity.setLoginMode(LoginMode.SERVER);
            mainActivity.refreshServerList();
            mainActivity.configRequested = false;
        }
    }
}
