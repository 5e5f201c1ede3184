package app.tasks.controls;

import android.widget.AutoCompleteTextView;

/**
 * Keeps a dropdown's end icon in step with whether its popup shows (TaskRunner kind 11).
 */
public class DropdownPopupController {

    public final AutoCompleteTextView popup;
    public final android.view.View endIcon;
    public boolean lastShowing;

    public DropdownPopupController(AutoCompleteTextView popup, android.view.View endIcon) {
        this.popup = popup;
        this.endIcon = endIcon;
    }

    // The end icon is marked activated while the popup shows.
    public void updatePopup(boolean showing) {
        if (this.endIcon != null) {
            this.endIcon.setActivated(showing);
        }
    }
}
