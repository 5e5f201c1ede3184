/*
 * Handles two checkboxes on the split tunneling screen, chosen by the mode code given at
 * construction. Mode 0 is the feature switch: it stores the split mode in preferences and enables
 * or disables the screen's controls. Any other mode sets whether system apps are shown and filters
 * again with the current search text.
 */
package app.ui.handlers;

import android.content.Context;
import android.text.Editable;
import android.widget.CompoundButton;

import net.milelia.android.R;
import net.milelia.android.ui.SplitTunnelingActivity;

import ui.binding.ScreenBinding;
import kotlin.jvm.internal.Intrinsics;

public final class SplitTunnelingCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final SplitTunnelingActivity activity;

    public SplitTunnelingCheckListener(SplitTunnelingActivity splitTunnelingActivity, int mode) {
        this.mode = mode;
        this.activity = splitTunnelingActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.mode) {
            case 0:
                // Stored values: 0 when off, 2 when the Only button is checked in the mode toggle,
                // and 1 for any other selection.
                int storedMode = 0;
                if (isChecked) {
                    ScreenBinding screenBinding = this.activity.binding;
                    if (screenBinding != null) {
                        storedMode = screenBinding.modeToggle.getCheckedButtonId() == R.id.btnOnly ? 2 : 1;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                this.activity.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).edit().putInt("split_tunnel_mode", storedMode).apply();
                // The preference is written first, and the controls follow the switch state either
                // way.
                this.activity.updateEnabledState(isChecked);
                return;
            default:
                // The flag is set before filtering so that filterApps sees the new choice.
                this.activity.showSystemApps = isChecked;
                ScreenBinding screenBinding2 = this.activity.binding;
                if (screenBinding2 != null) {
                    Editable text = screenBinding2.inputField.getText();
                    String query = null;
                    if (text != null) {
                        query = text.toString();
                    }
                    // Missing field text gives an empty query, so the filter never receives null.
                    if (query == null) {
                        query = "";
                    }
                    this.activity.filterApps(query);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
        }
    }
}
