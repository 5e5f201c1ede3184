/*
 * Stores the views of the settings screen in final fields, keeping each row's view and, where it
 * has one, its value text side by side. No views are looked up here. The caller finds every view
 * and passes it to the constructor, and the binding only stores what it receives.
 */
package views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Holds the views of the settings layout: one row per setting, a value text for the rows that show
 * a state, and the LAN access switch.
 */
public final class SettingsBinding {
    public final LinearLayout rootView;
    public final ImageButton backButton;
    public final View languageRow;
    public final TextView languageValue;
    public final View splitRow;
    public final TextView splitValue;
    public final View domainRow;
    public final TextView domainValue;
    public final View lanRow;
    public final MaterialSwitch toggleSwitch;
    public final View importRow;

    /**
     * No check or lookup is done: each argument is stored as given, null included. Several
     * parameters share the same type (View or TextView), so two of them swapped at the call site
     * still compile and silently bind the wrong row.
     */
    public SettingsBinding(LinearLayout rootView, ImageButton backButton, View languageRow,
                           TextView languageValue, View splitRow, TextView splitValue, View domainRow,
                           TextView domainValue, View lanRow, MaterialSwitch toggleSwitch, View importRow) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.languageRow = languageRow;
        this.languageValue = languageValue;
        this.splitRow = splitRow;
        this.splitValue = splitValue;
        this.domainRow = domainRow;
        this.domainValue = domainValue;
        this.lanRow = lanRow;
        this.toggleSwitch = toggleSwitch;
        this.importRow = importRow;
    }
}
