/*
 * Re-reads all settings on the settings screen whenever any shared preference changes, ignoring
 * which key changed.
 */
package app.ui.handlers;

import android.content.SharedPreferences;

import net.milelia.android.ui.SettingsActivity;

public final class SettingsPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
  public final SettingsActivity activity;

  public SettingsPrefsListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    SettingsActivity activity = this.activity;
    activity.refreshSettings();
  }
}
