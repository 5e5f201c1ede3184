package net.milelia.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import app.ui.handlers.DomainSplitClickListener;
import app.ui.handlers.DomainSplitTask;
import app.ui.handlers.ModeCheckListener;
import app.vpn.LocaleHelper;
import net.milelia.android.R;
import ui.binding.ScreenBinding;

/**
 * Domain split screen: one list of domains and addresses per mode (bypass, or only these), typed
 * or replaced with the recommended list, and resolved into CIDRs when saved.
 */
public final class DomainSplitActivity extends AppCompatActivity {
    public ScreenBinding binding;
    /** True while the "only" list is shown, whose text and CIDRs are kept under the _white keys. */
    public boolean useWhiteText;
    /** The text last loaded for the shown mode. */
    public String currentText = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_domain_split, null, false);
        binding = new ScreenBinding((LinearLayout) view, (ImageButton) view.findViewById(R.id.buttonBack),
                (ImageButton) view.findViewById(R.id.buttonClear), (MaterialButton) view.findViewById(R.id.buttonRecommended),
                (EditText) view.findViewById(R.id.editDomains), (MaterialSwitch) view.findViewById(R.id.switchEnable),
                (TextView) view.findViewById(R.id.textHint), (TextView) view.findViewById(R.id.textStatus),
                (MaterialButtonToggleGroup) view.findViewById(R.id.toggleMode));
        setContentView(binding.rootView);

        SharedPreferences prefs = getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE);
        // Stored mode is 0 off, 1 bypass, 2 only; without a mode key the legacy boolean means 1.
        int mode = prefs.contains("domain_split_mode") ? prefs.getInt("domain_split_mode", 0)
                : prefs.getBoolean("domain_split_enabled", false) ? 1 : 0;
        // Restored before the listeners are attached, so restoring writes nothing back.
        useWhiteText = mode == 2;
        String text = prefs.getString(useWhiteText ? "domain_split_text_white" : "domain_split_text", "");
        currentText = text != null ? text : "";
        binding.inputField.setText(currentText);
        binding.enableSwitch.setChecked(mode != 0);
        binding.modeToggle.check(useWhiteText ? R.id.btnOnly : R.id.btnBypass);
        applyEnabled(mode != 0);

        binding.backButton.setOnClickListener(new DomainSplitClickListener(this, 0));
        binding.actionButton.setOnClickListener(new DomainSplitClickListener(this, 1));
        binding.statusView.setOnClickListener(new DomainSplitClickListener(this, 2));
        view.findViewById(R.id.buttonSave).setOnClickListener(v -> saveAndFinish());
        binding.modeToggle.addOnButtonCheckedListener(new ModeCheckListener(this, 0));
        binding.enableSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Turning the switch on takes the mode from the toggle; turning it off stores 0.
            getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).edit().putInt("domain_split_mode",
                    !checked ? 0 : binding.modeToggle.getCheckedButtonId() == R.id.btnOnly ? 2 : 1).apply();
            applyEnabled(checked);
        });
    }

    /** Clears the status line under the list. */
    public void clearDisplay() {
        ((TextView) binding.listView).setText("");
    }

    /** Enables the list controls with the switch; the hint follows the mode. */
    public void applyEnabled(boolean enabled) {
        binding.inputField.setEnabled(enabled);
        binding.actionButton.setEnabled(enabled);
        binding.statusView.setEnabled(enabled);
        binding.titleView.setText(useWhiteText ? R.string.domain_split_hint_only : R.string.domain_split_hint_bypass);
    }

    /** Fetches the recommended list for the shown mode; DispatchTask kind 5 puts it in the field. */
    public void replaceInput() {
        binding.actionButton.setEnabled(false);
        clearDisplay();
        new Thread(new DomainSplitTask(useWhiteText, getApplicationContext(), this)).start();
    }

    /** Saves the text of the shown mode, resolves it into CIDRs in the background and closes. */
    public void saveAndFinish() {
        String text = binding.inputField.getText().toString();
        getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).edit()
                .putString(useWhiteText ? "domain_split_text_white" : "domain_split_text", text).apply();
        currentText = text;
        new Thread(new DomainSplitTask(getApplicationContext(), text, useWhiteText)).start();
        finish();
    }
}
