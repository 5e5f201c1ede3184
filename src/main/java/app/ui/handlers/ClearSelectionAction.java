package app.ui.handlers;

import g2.g_2;
import net.milelia.android.ui.MainActivity;
import q2.a_2;
import r2.h_2;

public final class ClearSelectionAction extends h_2 implements a_2 {
    public final MainActivity activity;
    public final ServerPickerDialog expected;

    public ClearSelectionAction(MainActivity mainActivity, ServerPickerDialog serverPickerDialog) {
        super(0);
        this.activity = mainActivity;
        this.expected = serverPickerDialog;
    }

    // Clears the activity's reference only while it still points to this dialog.
    @Override
    public final Object a() {
        // This is a reference comparison. If a newer dialog has replaced this one, the newer
        // reference is kept.
        if (activity.serverPicker == expected) {
            activity.serverPicker = null;
        }
        return g_2.a;
    }
}
