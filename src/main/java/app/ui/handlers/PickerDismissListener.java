/*
 * When the server picker sheet is dismissed, runs the picker's pendingChoice callback if one is
 * set; a null callback means nothing happens.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function0;

/** Runs the pending picker selection action after the server picker sheet closes. */
public final class PickerDismissListener implements DialogInterface.OnDismissListener {

    public final ServerPickerDialog picker;

    public PickerDismissListener(ServerPickerDialog serverPickerDialog) {
        this.picker = serverPickerDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        ServerPickerDialog picker = this.picker;
        // Read at dismiss time, not at construction, so whatever the picker holds when the sheet
        // closes is what runs.
        Function0 pendingChoice = picker.pendingChoice;
        if (pendingChoice != null) {
            pendingChoice.invoke();
        }
    }
}
