/*
 * Saves the LAN access switch to shared preferences when it differs from the stored setting. If a
 * connection is up, it shows a hint that the change must be applied.
 */
package app.ui.handlers;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.vpn.ConnectionState;
import app.vpn.NetworkRanges;
import app.vpn.StatusManager;
import net.milelia.android.R;
import net.milelia.android.ui.SettingsActivity;

public final class SettingsLanAccessListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;

    public SettingsLanAccessListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SettingsActivity settingsActivity = this.activity;
        // Because the stored value is compared first, setting the switch to its current value
        // writes nothing and shows no toast.
        if (NetworkRanges.isLanAccessEnabled(settingsActivity) != isChecked) {
            settingsActivity.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).edit().putBoolean("lan_access", isChecked).apply();
            // Only the CONNECTED state shows the hint. In any other state, including connecting,
            // the change is saved silently.
            if (StatusManager.status.status == ConnectionState.CONNECTED) {
                Toast.makeText(settingsActivity, R.string.split_tunneling_apply_hint, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
