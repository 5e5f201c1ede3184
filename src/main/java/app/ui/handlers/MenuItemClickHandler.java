/*
 * Handles popup-menu clicks for three menus, chosen by the kind fixed at construction: the main
 * screen's overflow menu (kind 0), its account menu (kind 1), and the settings screen's language
 * menu (any other kind). The owner must be a MainActivity for kinds 0 and 1 and a SettingsActivity
 * otherwise, or the cast fails. The method returns false only for item ids a menu does not know,
 * so the system can pass them on. The language branch always reports the click as handled and
 * restarts the app only when the choice changed.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.vpn.ApiClient;

import java.io.File;

import net.milelia.android.R;
import net.milelia.android.ui.MainActivity;
import net.milelia.android.ui.SettingsActivity;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class MenuItemClickHandler implements PopupMenu.OnMenuItemClickListener {
  public final int kind;
  public final androidx.appcompat.app.AppCompatActivity owner;

  public MenuItemClickHandler(androidx.appcompat.app.AppCompatActivity owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final boolean onMenuItemClick(MenuItem item) {
    int kind = this.kind;
    boolean handled = true;
    androidx.appcompat.app.AppCompatActivity owner = this.owner;
    switch (kind) {
      case 0: {
        MainActivity activity = (MainActivity) owner;
        switch (item.getItemId()) {
          case 1: {
            Intent intent = new Intent(activity, SettingsActivity.class);
            // Launched through the activity's result launcher, so the main screen is told when
            // settings close.
            activity.settingsLauncher.launch(intent);
            break;
          }
          case 2: {
            File file = new File(activity.getFilesDir(), "p4pn.log");
            if (file.exists()) {
              String log = FilesKt.readText(file, Charsets.UTF_8);
              // For example, a 25000-character log gives substring(15000), its last 10000
              // characters, and a 300-character log gives substring(0), the whole text.
              int length = log.length();
              // show at most the last 10000 characters of the log
              String tail = log.substring(length - (10000 > length ? length : 10000));
              AlertDialog.Builder builder = new AlertDialog.Builder(activity);
              builder.setTitle(R.string.view_log);
              // A file that exists but is empty still shows the dialog, with the empty-log text
              // instead of a blank message.
              if (tail.length() == 0) {
                tail = activity.getString(R.string.log_empty);
              }
              builder.setMessage(tail);
              builder.setPositiveButton(android.R.string.ok, null);
              builder.show();
              break;
            }
            Toast.makeText(activity, R.string.log_empty, Toast.LENGTH_SHORT).show();
            break;
          }
          case 3: {
            // Only the first configured host is checked; with no hosts it becomes "", which
            // matches neither tag.
            String host = (String) CollectionsKt.firstOrNull(ApiClient.hosts);
            String suffix = "";
            if (host == null) {
              host = "";
            }
            // The matches are case-sensitive (false means no ignore-case), and "dev" is tested
            // first, so a host containing both strings gets the " (dev)" tag.
            if (StringsKt.contains(host, "devserver.example", false)) {
              suffix = " (dev)";
            } else if (StringsKt.contains(host, "beta.", false)) {
              suffix = " (beta)";
            }
            Object[] deviceArgs = {ApiClient.deviceName};
            String about = new StringBuilder("Example VPN Client\n")
                .append(activity.getString(R.string.version, "1.0.299")).append(suffix).append('\n')
                .append(activity.getString(R.string.device_label, deviceArgs)).toString();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.about);
            builder.setMessage(about);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
            break;
          }
          case 4:
            // true is passed to checkForUpdate from this menu entry.
            activity.checkForUpdate(true);
            break;
          case 5:
            activity.enterTestMode();
            break;
          case 6: {
            String token = activity.authToken;
            // With no token signed in, the item does nothing but still counts as handled.
            if (token == null) {
              break;
            }
            // The work runs on a new thread, off the main thread; kind 7 picks the action inside
            // ServerTask.
            new Thread(new ServerTask(token, activity, 7)).start();
            break;
          }
          default:
            handled = false;
            break;
        }
        return handled;
      }
      case 1: {
        MainActivity activity = (MainActivity) owner;
        // Item 1 opens the registration page, item 2 the config import picker and item 3 the
        // password reset page, all URLs built from the current API base URL.
        int itemId = item.getItemId();
        if (itemId != 1) {
          if (itemId != 2) {
            if (itemId != 3) {
              handled = false;
            } else {
              String url = ApiClient.getBaseUrl().concat("/forgot-password.php");
              activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
          } else {
            String[] mimeTypes = {"*/*"};
            activity.importLauncher.launch(mimeTypes);
          }
        } else {
          String url = ApiClient.getBaseUrl().concat("/register.php");
          activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        }
        return handled;
      }
      default: {
        SettingsActivity activity = (SettingsActivity) owner;
        String language;
        // Item 0 selects Russian; any other item id falls back to English.
        if (item.getItemId() == 0) {
          language = "ru";
        } else {
          language = "en";
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE);
        // The stored language defaults to "en", so choosing English on a fresh install changes
        // nothing and does not restart.
        if (!Intrinsics.areEqual(sharedPreferences.getString("language", "en"), language)) {
          sharedPreferences.edit().putString("language", language).apply();
          // restart the app so the new language is applied everywhere
          Intent launchIntentForPackage = activity.getPackageManager()
              .getLaunchIntentForPackage(activity.getPackageName());
          if (launchIntentForPackage != null) {
            // The relaunch starts in a fresh task.
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          }
          activity.startActivity(launchIntentForPackage);
          // finishAffinity closes every activity of this task, so nothing is left running in the
          // old language after the relaunch.
          activity.finishAffinity();
        }
        return true;
      }
    }
  }
}
