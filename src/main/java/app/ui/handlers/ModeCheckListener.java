/*
 * Handles checks on a two-button mode toggle, for the domain split screen when which is 0 and for
 * the split tunneling screen otherwise; the stored activity is cast to match. Only check events do
 * work, so the uncheck fired for the previously selected button is ignored. On the domain screen,
 * a real change of mode loads the text saved for that mode from shared preferences and clears the
 * result list. On both screens, while the enable switch is on, the mode is saved as 2 for btnOnly
 * and 1 otherwise, and the activity then reapplies its enabled state.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.android.material.button.MaterialButtonToggleGroup;

import net.milelia.android.R;
import net.milelia.android.ui.DomainSplitActivity;
import net.milelia.android.ui.SplitTunnelingActivity;

import ui.binding.ScreenBinding;
import kotlin.jvm.internal.Intrinsics;

/** Reacts to split mode toggle changes: reloads the stored text for the chosen mode, saves the mode and reapplies the enabled state. */
public final class ModeCheckListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {

    /**
     * 0 means domain split and any other value means split tunneling; if this does not match the
     * activity's actual type, the cast throws ClassCastException.
     */
    public final int which;

    public final androidx.appcompat.app.AppCompatActivity activity;

    public ModeCheckListener(androidx.appcompat.app.AppCompatActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // Starts at 2, the value saved when btnOnly is checked, and drops to 1 for any other
        // button. Example: checking the other button with the switch on stores domain_split_mode
        // as 1.
        int mode = 2;
        int which = this.which;
        androidx.appcompat.app.AppCompatActivity activity = this.activity;
        switch (which) {
            case 0:
                DomainSplitActivity domainActivity = (DomainSplitActivity) activity;
                if (isChecked) {
                    domainActivity.clearDisplay();
                    // White mode means the btnOnly button, and each mode keeps its own text under
                    // a separate preference key.
                    boolean whiteMode = (checkedId == R.id.btnOnly);
                    // The text is reloaded only on an actual change, so re-checking the mode that
                    // is already active keeps whatever is in the input field.
                    if (whiteMode != domainActivity.useWhiteText) {
                        domainActivity.useWhiteText = whiteMode;
                        SharedPreferences prefs = domainActivity.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE);
                        String text = prefs.getString(whiteMode ? "domain_split_text_white" : "domain_split_text", "");
                        // getString can return null when null was stored; turning that into an
                        // empty string keeps currentText non-null.
                        if (text == null) text = "";
                        domainActivity.currentText = text;
                        // binding must be set by the time the toggle fires. While it is still
                        // null, each branch below throws UninitializedPropertyAccessException.
                        ScreenBinding screenBinding = domainActivity.binding;
                        if (screenBinding != null) {
                            screenBinding.inputField.setText(text);
                            ScreenBinding screenBinding2 = domainActivity.binding;
                            if (screenBinding2 != null) {
                                ((TextView) screenBinding2.listView).setText("");
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                        }
                    }
                    ScreenBinding screenBinding3 = domainActivity.binding;
                    if (screenBinding3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    } else if (screenBinding3.enableSwitch.isChecked()) {
                        ScreenBinding screenBinding4 = domainActivity.binding;
                        if (screenBinding4 != null) {
                            if (screenBinding4.modeToggle.getCheckedButtonId() != R.id.btnOnly) {
                                mode = 1;
                            }
                            // apply() writes the preference asynchronously, so this callback does
                            // not wait on disk I/O.
                            domainActivity.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).edit().putInt("domain_split_mode", mode).apply();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                    }
                    ScreenBinding screenBinding5 = domainActivity.binding;
                    if (screenBinding5 != null) {
                        // Called on every check event, whether or not the mode changed or was
                        // saved, and passes the current switch state.
                        domainActivity.applyEnabled(screenBinding5.enableSwitch.isChecked());
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                return;
            default:
                // The split tunneling path has no text to reload. It only does the
                // save-when-enabled step, under split_tunnel_mode, and the enabled-state refresh.
                SplitTunnelingActivity splitActivity = (SplitTunnelingActivity) activity;
                if (isChecked) {
                    ScreenBinding screenBinding6 = splitActivity.binding;
                    if (screenBinding6 != null) {
                        // Same rule as on the domain screen: nothing is written while the switch
                        // is off.
                        if (screenBinding6.enableSwitch.isChecked()) {
                            ScreenBinding screenBinding7 = splitActivity.binding;
                            if (screenBinding7 != null) {
                                if (screenBinding7.modeToggle.getCheckedButtonId() != R.id.btnOnly) {
                                    mode = 1;
                                }
                                splitActivity.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).edit().putInt("split_tunnel_mode", mode).apply();
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                        }
                        ScreenBinding screenBinding8 = splitActivity.binding;
                        if (screenBinding8 != null) {
                            splitActivity.updateEnabledState(screenBinding8.enableSwitch.isChecked());
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                return;
        }
    }
}
