/*
 * When the server picker dialog appears, this finds the dialog's standard bottom-sheet container
 * and forces it fully expanded. It also sets skip-collapsed, so the sheet opens at full height and
 * closes straight to hidden.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import net.milelia.android.R;

/** Configures the server picker's bottom sheet behavior when the dialog is shown. */
public final class BottomSheetShowListener implements DialogInterface.OnShowListener {

    public final ServerPickerDialog picker;

    public BottomSheetShowListener(ServerPickerDialog serverPickerDialog) {
        this.picker = serverPickerDialog;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        ServerPickerDialog picker = this.picker;
        // If the dialog holds no such view, the lookup returns null and the sheet is left as it
        // is.
        View sheet = picker.dialog.findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
        }
    }
}
