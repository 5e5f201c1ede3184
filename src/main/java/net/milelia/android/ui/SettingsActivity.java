package net.milelia.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.materialswitch.MaterialSwitch;

import app.ui.handlers.SettingsClickListener;
import app.ui.handlers.SettingsLanAccessListener;
import app.ui.handlers.SettingsPrefsListener;
import app.vpn.LocaleHelper;
import app.vpn.NetworkRanges;
import net.milelia.android.R;
import views.SettingsBinding;

/**
 * Settings screen: language, split tunnelling, domain split, LAN access and profile import. Each
 * row's click is a SettingsClickListener with the row's action code.
 */
public final class SettingsActivity extends AppCompatActivity {
    public SettingsBinding binding;
    private final SettingsPrefsListener prefsListener = new SettingsPrefsListener(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_settings, null, false);
        binding = new SettingsBinding((LinearLayout) view,
                (ImageButton) view.findViewById(R.id.buttonBack),
                view.findViewById(R.id.rowLanguage), (TextView) view.findViewById(R.id.textLanguage),
                view.findViewById(R.id.rowSplitTunneling), (TextView) view.findViewById(R.id.textSplitTunneling),
                view.findViewById(R.id.rowDomainSplit), (TextView) view.findViewById(R.id.textDomainSplit),
                view.findViewById(R.id.rowLanAccess), (MaterialSwitch) view.findViewById(R.id.switchLanAccess),
                view.findViewById(R.id.rowImport));
        setContentView(binding.rootView);
        binding.backButton.setOnClickListener(new SettingsClickListener(this, 0));
        binding.languageRow.setOnClickListener(new SettingsClickListener(this, 1));
        binding.splitRow.setOnClickListener(new SettingsClickListener(this, 2));
        binding.domainRow.setOnClickListener(new SettingsClickListener(this, 3));
        binding.lanRow.setOnClickListener(new SettingsClickListener(this, 4));
        binding.importRow.setOnClickListener(new SettingsClickListener(this, 5));
        // Set before the listener is attached; the listener writes only on a real change anyway.
        refreshSettings();
        binding.toggleSwitch.setOnCheckedChangeListener(new SettingsLanAccessListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other screens change the modes shown here, so the rows are refreshed on return and on
        // every preference change while shown.
        refreshSettings();
        getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    protected void onPause() {
        getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onPause();
    }

    /** Shows the saved language, the split modes and the LAN access state. */
    public void refreshSettings() {
        SharedPreferences prefs = getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE);
        binding.languageValue.setText("ru".equals(LocaleHelper.getSavedLanguage(this))
                ? R.string.language_russian : R.string.language_english);
        // Stored modes are 0 off, 1 bypass, 2 only; without a mode key the legacy boolean means 1.
        binding.splitValue.setText(modeText(prefs.contains("split_tunnel_mode")
                ? prefs.getInt("split_tunnel_mode", 0) : prefs.getBoolean("split_tunnel_enabled", false) ? 1 : 0));
        binding.domainValue.setText(modeText(prefs.contains("domain_split_mode")
                ? prefs.getInt("domain_split_mode", 0) : prefs.getBoolean("domain_split_enabled", false) ? 1 : 0));
        binding.toggleSwitch.setChecked(NetworkRanges.isLanAccessEnabled(this));
    }

    private static int modeText(int mode) {
        return mode == 0 ? R.string.settings_off : mode == 2 ? R.string.split_mode_only : R.string.split_mode_bypass;
    }
}
