/*
 * Routes a view click to one of two behaviors chosen by the action code given at construction, and
 * casts target and data to types that depend on that code. Code 0 opens a notes address with a
 * VIEW intent. Every other code passes a server entry to a picker dialog's callback and then
 * closes that dialog.
 */
package app.ui.handlers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.milelia.android.ui.MainActivity;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final Object data;

    public ActionClickListener(Object target, int action, Object data) {
        this.action = action;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        // The caller must pair each action code with matching target and data types, or these
        // casts fail with ClassCastException.
        switch (this.action) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                String notesUrl = (String) this.data;
                Intrinsics.checkNotNullParameter(notesUrl, "$notesURL");
                mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(notesUrl)));
                return;
            default:
                ServerPickerDialog serverPickerDialog = (ServerPickerDialog) this.target;
                JSONObject server = (JSONObject) this.data;
                Intrinsics.checkNotNullParameter(server, "$s");
                // The callback runs before dismiss, so the dialog is still showing while the
                // chosen server is handled.
                serverPickerDialog.callback.invoke(server);
                serverPickerDialog.dialog.dismiss();
                return;
        }
    }
}
