/*
 * Finishes two background jobs on the main screen, chosen by constructor: a directory refresh
 * (kind 0) and a downloaded app update (kind 1). Kind 0 reads the raw response and the parsed
 * directory from Ref holders filled by the fetching code, then caches and applies them only if
 * they contain servers and the directory mode they were fetched for is still active. Kind 1
 * dismisses the progress dialog and installs the downloaded APK only if the SHA-256 of its first
 * signing certificate matches activity.expectedSignerHash; otherwise it deletes the file and
 * reports failure.
 */
package app.ui.handlers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import app.vpn.AppLog;
import app.vpn.ConnectionState;
import app.vpn.StatusManager;

import java.io.File;
import java.io.Serializable;
import java.security.MessageDigest;

import net.milelia.android.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.HexExtensionsKt;
import kotlin.text.HexFormat;

public final class UpdateTask implements Runnable {
  public final int kind;
  /**
   * Means "test mode" for kind 0 and "download finished" for kind 1.
   */
  public final boolean flag;
  public final Object primary;
  public final Serializable secondary;

  public final MainActivity activity;

  public UpdateTask(MainActivity activity, Ref.ObjectRef raw, Ref.ObjectRef dir, boolean flag) {
    this.kind = 0;
    this.activity = activity;
    this.primary = raw;
    this.secondary = dir;
    this.flag = flag;
  }

  public UpdateTask(androidx.appcompat.app.AlertDialog progress, boolean finished, MainActivity activity, File dest) {
    this.kind = 1;
    this.primary = progress;
    this.flag = finished;
    this.activity = activity;
    this.secondary = dest;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        MainActivity activity = this.activity;
        Ref.ObjectRef raw = (Ref.ObjectRef) this.primary;
        Ref.ObjectRef dir = (Ref.ObjectRef) this.secondary;
        boolean testMode = this.flag;
        // Loading is cleared and hideLoading runs on every path, including when the result is
        // dropped.
        activity.loading = false;
        if (raw.element != null) {
          Object parsed = dir.element;
          if (parsed != null) {
            JSONArray servers = ((JSONObject) parsed).optJSONArray("servers");
            // An empty or missing "servers" array leaves the current directory and its cached file
            // untouched.
            if (servers != null && servers.length() > 0) {
              DirectoryMode mode = activity.directoryMode;
              // only apply the result if the mode it was fetched for is still active
              if (mode == DirectoryMode.SERVER && !testMode || mode == DirectoryMode.TEST && testMode) {
                String rawResponse = (String) raw.element;
                FilesKt.writeText(new File(activity.getFilesDir(), "directory.p4en"), rawResponse, Charsets.UTF_8);
                activity.applyDirectory(activity.directory = (JSONObject) dir.element);
                // The best server is picked again only while disconnected, so a new directory
                // never moves an active connection.
                if (StatusManager.status.status == ConnectionState.DISCONNECTED) {
                  activity.selectBestServer();
                }
              }
            }
          }
        }
        activity.hideLoading();
        return;
      }
      default: {
        androidx.appcompat.app.AlertDialog progress = (androidx.appcompat.app.AlertDialog) this.primary;
        File dest = (File) this.secondary;
        MainActivity activity = this.activity;
        // The dialog is dismissed only if still showing, for example when the activity has not
        // already closed it.
        if (progress.isShowing()) {
          progress.dismiss();
        }
        if (!this.flag) {
          activity.showUpdateFailed();
        } else {
          // install only if the downloaded APK is signed by the expected certificate
          rejected: {
            try {
              PackageManager packageManager = activity.getPackageManager();
              int sdk = Build.VERSION.SDK_INT;
              // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
              int flags = sdk >= 28 ? 134217728 : 64;
              PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(dest.getAbsolutePath(),
                  flags);
              // A file that the package manager cannot parse as an APK gives null and is rejected.
              if (archiveInfo == null) {
                break rejected;
              }
              Signature signature = null;
              Signature[] signers;
              if (sdk >= 28) {
                SigningInfo signingInfo = archiveInfo.signingInfo;
                if (signingInfo != null) {
                  signers = signingInfo.getApkContentsSigners();
                } else {
                  signers = null;
                }
              } else {
                signers = archiveInfo.signatures;
              }
              if (signers == null) {
                break rejected;
              }
              // An empty signer array leaves signature null, so an unsigned archive is rejected
              // below.
              if (signers.length != 0) {
                signature = signers[0];
              }
              if (signature == null) {
                break rejected;
              }
              byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
              // The digest becomes hex text with the default format, and the comparison ignores
              // case, so upper- and lower-case expected hashes both match.
              String hash = HexExtensionsKt.toHexString(digest, HexFormat.Companion.getDefault());
              boolean matches = hash.equalsIgnoreCase(activity.expectedSignerHash);
              if (!matches) {
                AppLog.log("Update signer mismatch: ".concat(hash));
              }
              if (!matches) {
                break rejected;
              }
            } catch (Exception e) {
              AppLog.log("Signature check error: " + e.getMessage());
              break rejected;
            }
            activity.installUpdate(dest);
            return;
          }
          // The rejected file is deleted, so it cannot be installed later.
          dest.delete();
          AppLog.log("Update rejected: signature check failed");
          activity.showUpdateFailed();
        }
        return;
      }
    }
  }
}
