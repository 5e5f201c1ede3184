/*
 * One click handler for the settings screen's controls; the action code fixed at construction
 * picks the behavior. 0 closes the screen and 1 shows a language menu. 2 and 3 open the app split
 * and domain split screens, and 4 flips the toggle switch. Any other code closes the screen and
 * returns a result that asks for an import.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.material.materialswitch.MaterialSwitch;

import views.SettingsBinding;
import net.milelia.android.R;
import net.milelia.android.ui.DomainSplitActivity;
import net.milelia.android.ui.SettingsActivity;
import net.milelia.android.ui.SplitTunnelingActivity;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity settingsActivity, int action) {
        this.action = action;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.finish();
                break;
            case 1:
                PopupMenu popupMenu = new PopupMenu(this.activity, view);
                // Item ids 0 and 1 identify the two languages to the menu handler built with code
                // 2, which holds the selection logic.
                popupMenu.getMenu().add(0, 0, 0, R.string.language_russian);
                popupMenu.getMenu().add(0, 1, 1, R.string.language_english);
                popupMenu.setOnMenuItemClickListener(new MenuItemClickHandler(this.activity, 2));
                popupMenu.show();
                break;
            case 2:
                this.activity.startActivity(new Intent(this.activity, SplitTunnelingActivity.class));
                break;
            case 3:
                this.activity.startActivity(new Intent(this.activity, DomainSplitActivity.class));
                break;
            case 4:
                SettingsBinding settingsBinding = this.activity.binding;
                if (settingsBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                } else {
                    ((MaterialSwitch) settingsBinding.toggleSwitch).toggle();
                    break;
                }
            default:
                SettingsActivity settingsActivity = this.activity;
                // -1 is RESULT_OK. The start_import extra set to true is what the main activity's
                // result handler checks before it opens the file picker.
                settingsActivity.setResult(-1, new Intent().putExtra("start_import", true));
                settingsActivity.finish();
                break;
        }
    }
}
