/*
 * Applies a freshly fetched server directory to the main screen and caches its raw text in the
 * app's files directory as directory.p4en. The constructor picks the mode by parameter order:
 * (directory, activity, raw) gives kind 0, a normal refresh, and (activity, directory, raw) gives
 * kind 1, switching to test mode. Kind 0 falls back to the in-memory cached directory when the
 * fetch produced nothing. Kind 1 also selects the best server and logs how many servers arrived.
 * It touches views, so it must run on the main thread.
 */
package app.ui.handlers;

import app.vpn.AppLog;

import java.io.File;

import net.milelia.android.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class DirectoryUpdateTask implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final JSONObject directory;
  public final String rawDirectory;

  public DirectoryUpdateTask(MainActivity activity, JSONObject directory, String rawDirectory) {
    this.kind = 1;
    this.activity = activity;
    this.directory = directory;
    this.rawDirectory = rawDirectory;
  }

  @Override
  public final void run() {
    int kind = this.kind;
    JSONObject directory = this.directory;
    String rawDirectory = this.rawDirectory;
    MainActivity activity = this.activity;
    // The fields are copied into locals first, so every branch reads one consistent set of values.
    switch (kind) {
      case 0: {
        if (directory != null) {
          activity.directory = directory;
          activity.applyDirectory(directory);
          // The raw response text is cached, not the parsed object, so a later read can parse it
          // again exactly as received.
          FilesKt.writeText(new File(activity.getFilesDir(), "directory.p4en"), rawDirectory, Charsets.UTF_8);
        } else {
          // fall back to the cached directory
          JSONObject cached = activity.cachedDirectory;
          activity.directory = cached;
          if (cached != null) {
            activity.applyDirectory(cached);
          }
        }
        return;
      }
      // Order matters here: the mode is switched to TEST before applyDirectory and
      // refreshModeIndicator run, so both see the new mode, and selectBestServer runs last, once
      // the servers are in place.
      default: {
        activity.directory = directory;
        FilesKt.writeText(new File(activity.getFilesDir(), "directory.p4en"), rawDirectory, Charsets.UTF_8);
        activity.setDirectoryMode(DirectoryMode.TEST);
        activity.applyDirectory(directory);
        activity.refreshModeIndicator();
        activity.selectBestServer();
        JSONArray servers = directory.optJSONArray("servers");
        // A directory with no "servers" array logs a count of 0 instead of failing.
        int count = servers != null ? servers.length() : 0;
        AppLog.log("Test mode: " + count + " servers (live)");
        return;
      }
    }
  }

  /**
   * Same fields as the other constructor; only the swapped order of the first two parameters
   * selects kind 0.
   */
  public DirectoryUpdateTask(JSONObject directory, MainActivity activity, String rawDirectory) {
    this.kind = 0;
    this.directory = directory;
    this.activity = activity;
    this.rawDirectory = rawDirectory;
  }
}
