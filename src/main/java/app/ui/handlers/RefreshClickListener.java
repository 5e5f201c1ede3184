package app.ui.handlers;

import android.view.View;

/** The server picker's refresh button: runs the picker's default choice. */
public final class RefreshClickListener implements View.OnClickListener {
    public final ServerPickerDialog picker;

    public RefreshClickListener(ServerPickerDialog picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View view) {
        this.picker.defaultChoice.invoke();
    }
}
