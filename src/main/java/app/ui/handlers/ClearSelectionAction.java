/*
 * Acts as a no-argument Kotlin function that, when invoked, clears the activity's serverPicker
 * field. It does so only if that field still holds the dialog captured at construction, so a newer
 * dialog stored there in the meantime is left in place.
 */
package app.ui.handlers;

import net.milelia.android.ui.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ClearSelectionAction extends Lambda implements Function0 {
    public final MainActivity activity;
    /**
     * The dialog instance this action was created for; it is compared by reference, not equality.
     */
    public final ServerPickerDialog expected;

    public ClearSelectionAction(MainActivity mainActivity, ServerPickerDialog serverPickerDialog) {
        super(0);
        this.activity = mainActivity;
        this.expected = serverPickerDialog;
    }

    // Clears the activity's reference only while it still points to this dialog.
    @Override
    public final Object invoke() {
        if (activity.serverPicker == expected) {
            activity.serverPicker = null;
        }
        return Unit.INSTANCE;
    }
}
