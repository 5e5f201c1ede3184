/*
 * Turns a dialog button press into one of three actions, chosen by the kind fixed at construction:
 * connect to a server, connect after saving that the censorship warning was dismissed, or import a
 * configuration. The payload's type must match the kind, a JSONObject server for kinds 0 and 1 and
 * a Uri for any other kind, or the cast fails with ClassCastException. The index of the pressed
 * button is ignored.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.net.Uri;

import app.vpn.ConnectionController;
import app.vpn.ConnectionState;
import app.vpn.StatusManager;

import net.milelia.android.ui.MainActivity;

import org.json.JSONObject;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
  public final int kind;
  public final MainActivity owner;
  public final Object payload;

  public DialogClickHandler(MainActivity owner, Object payload, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    // Every button of the dialog leads to the same action, because the kind, not which, decides
    // the branch.
    switch (this.kind) {
      case 0: {
        JSONObject server = (JSONObject) this.payload;
        MainActivity owner = this.owner;
        owner.connectToServer(server);
        return;
      }
      case 1: {
        JSONObject server = (JSONObject) this.payload;
        MainActivity owner = this.owner;
        // The flag is written with apply(), which saves in the background, so the connection
        // starts without waiting for the write to finish.
        owner.prefs().edit().putBoolean("censored_warning_dismissed", true).apply();
        owner.connectToServer(server);
        return;
      }
      default: {
        MainActivity owner = this.owner;
        Uri uri = (Uri) this.payload;
        // A live or connecting tunnel is torn down first, so the imported configuration is never
        // loaded under an active connection.
        if (StatusManager.status.status != ConnectionState.DISCONNECTED) {
          ConnectionController.instance.disconnect();
        }
        owner.importConfig(uri);
        return;
      }
    }
  }
}
