package app.ui.handlers;

import android.content.Context;
import android.text.Editable;
import android.widget.CompoundButton;

import net.milelia.android.R;
import net.milelia.android.ui.SplitTunnelingActivity;

import ui.binding.ScreenBinding;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 handles the split tunneling on/off switch. Any other mode handles the show-system-apps
 * switch.
 */
public final class SplitTunnelingCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final SplitTunnelingActivity activity;

    public SplitTunnelingCheckListener(SplitTunnelingActivity splitTunnelingActivity, int i) {
        this.mode = i;
        this.activity = splitTunnelingActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                // Stored mode: 0 off, 2 when the "only" button is checked, 1 otherwise. It is read
                // from the toggle group at the moment the switch turns on.
                int i2 = 0;
                if (z) {
                    ScreenBinding screenBinding = this.activity.binding;
                    if (screenBinding != null) {
                        i2 = screenBinding.modeToggle.getCheckedButtonId() == R.id.btnOnly ? 2 : 1;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                this.activity.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).edit().putInt("split_tunnel_mode", i2).apply();
                this.activity.updateEnabledState(z);
                return;
            default:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                // The flag is set before refiltering so the new list uses it.
                this.activity.showSystemApps = z;
                ScreenBinding screenBinding2 = this.activity.binding;
                if (screenBinding2 != null) {
                    // Null text becomes "", so the filter still runs, with an empty query.
                    Editable text = screenBinding2.inputField.getText();
                    String str = null;
                    if (text != null) {
                        str = text.toString();
                    }
                    if (str == null) {
                        str = "";
                    }
                    this.activity.filterApps(str);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
        }
    }
}
