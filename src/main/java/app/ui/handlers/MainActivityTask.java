/*
 * Runs one of eight main-screen follow-up actions, chosen by the kind fixed at construction:
 * expire the session, reload servers, say no update is available, force logout on an expired auth
 * during a silent or a background refresh, fall back to the cached directory, expire the session
 * during loading, or handle an unreachable API. Each branch reads and writes shared fields of the
 * activity, such as authToken, directory, loading and serverList, and calls its methods, so it
 * must run on the main thread.
 */
package app.ui.handlers;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.vpn.AppLog;
import app.vpn.ConnectionController;
import app.vpn.ConnectionState;
import app.vpn.StatusManager;

import net.milelia.android.R;
import net.milelia.android.ui.MainActivity;

import org.json.JSONObject;

public final class MainActivityTask implements Runnable {
  public final int kind;
  public final MainActivity activity;

  public MainActivityTask(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        MainActivity activity = this.activity;
        // The token is cleared both through the setter and in the field; refreshAccountViews then
        // reads the cleared state.
        activity.setAuthToken(null);
        activity.authToken = null;
        activity.refreshAccountViews();
        Toast.makeText(activity, R.string.session_expired, Toast.LENGTH_SHORT).show();
        // The mode goes back to NONE after the token is gone, so no directory mode stays active
        // without a session.
        activity.setDirectoryMode(DirectoryMode.NONE);
        return;
      }
      case 1: {
        MainActivity activity = this.activity;
        activity.loadServers();
        return;
      }
      case 2: {
        MainActivity activity = this.activity;
        // Showing a dialog for a finishing or destroyed activity raises a window error, so the
        // notice is simply dropped in that case.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(R.string.no_updates_available);
          // The version string fills the placeholder in the up-to-date message.
          builder.setMessage(activity.getString(R.string.up_to_date_message, "1.0.299"));
          builder.setPositiveButton(R.string.ok, null);
          builder.show();
        }
        return;
      }
      case 3: {
        MainActivity activity = this.activity;
        AppLog.log("Silent refresh: auth expired, forcing disconnect");
        // Kinds 3 and 5 do the same work and differ only in the log line, which tells a silent
        // refresh apart from a background one.
        if (StatusManager.status.status != ConnectionState.DISCONNECTED) {
          ConnectionController.instance.disconnect();
        }
        // The session is cleared after the disconnect request, then the relogin message is shown.
        activity.clearSession();
        String message = activity.getString(R.string.auth_error_relogin);
        activity.showAuthError(message);
        return;
      }
      case 4: {
        MainActivity activity = this.activity;
        // A null cache is still stored in directory, so a stale directory does not survive; it is
        // applied only when it exists.
        JSONObject cached = activity.cachedDirectory;
        activity.directory = cached;
        if (cached != null) {
          activity.applyDirectory(cached);
        }
        return;
      }
      case 5: {
        MainActivity activity = this.activity;
        AppLog.log("Background refresh: auth expired");
        if (StatusManager.status.status != ConnectionState.DISCONNECTED) {
          ConnectionController.instance.disconnect();
        }
        activity.clearSession();
        String message = activity.getString(R.string.auth_error_relogin);
        activity.showAuthError(message);
        return;
      }
      case 6: {
        MainActivity activity = this.activity;
        // Clears the loading flag and hides the spinner before expiring the session, so the screen
        // is not left in a loading state.
        activity.loading = false;
        activity.hideLoading();
        activity.setAuthToken(null);
        activity.authToken = null;
        Toast.makeText(activity, R.string.session_expired, Toast.LENGTH_SHORT).show();
        activity.setDirectoryMode(DirectoryMode.NONE);
        return;
      }
      default: {
        MainActivity activity = this.activity;
        activity.loading = false;
        activity.hideLoading();
        // Cached data is shown only when both the list view and a directory already exist;
        // otherwise the user just gets a toast.
        if (activity.serverList != null && activity.directory != null) {
          AppLog.log("API unavailable, using cached directory");
          activity.showServerList();
          activity.usingCachedDirectory = true;
        } else {
          Toast.makeText(activity, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
        }
        return;
      }
    }
  }
}
