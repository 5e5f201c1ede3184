/*
 * Holds the views of two screen layouts under one type. Each constructor fills the same fields
 * with different widget classes, so a field's concrete class depends on which constructor built
 * the binding. Code that casts a field, as DomainSplitClickListener does with listView, works only
 * with the matching layout.
 */
package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Holds view bindings for two screen layouts that share the same fields.
 */
public final class ScreenBinding {
    public final LinearLayout rootView;
    public final ImageButton backButton;
    /**
     * This is a CheckBox from the first constructor or a MaterialButton from the second; both are
     * Buttons.
     */
    public final Button actionButton;
    public final EditText inputField;
    /**
     * This is a ProgressBar from the first constructor or an ImageButton from the second, hence
     * the View type.
     */
    public final View statusView;
    public final TextView titleView;

    /**
     * This layout has a RecyclerView list and a ProgressBar status.
     */
    public ScreenBinding(LinearLayout rootView, ImageButton backButton, CheckBox actionButton,
                         EditText inputField, ProgressBar statusView, RecyclerView listView,
                         MaterialSwitch enableSwitch, TextView titleView, MaterialButtonToggleGroup modeToggle) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.actionButton = actionButton;
        this.inputField = inputField;
        this.statusView = statusView;
        this.listView = listView;
        this.enableSwitch = enableSwitch;
        this.titleView = titleView;
        this.modeToggle = modeToggle;
    }

    /**
     * This layout has a TextView list and an ImageButton status; its argument order differs from
     * the other constructor's.
     */
    public ScreenBinding(LinearLayout rootView, ImageButton backButton, ImageButton statusView,
                         MaterialButton actionButton, EditText inputField, MaterialSwitch enableSwitch,
                         TextView titleView, TextView listView, MaterialButtonToggleGroup modeToggle) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.statusView = statusView;
        this.actionButton = actionButton;
        this.inputField = inputField;
        this.enableSwitch = enableSwitch;
        this.titleView = titleView;
        this.listView = listView;
        this.modeToggle = modeToggle;
    }

    /**
     * This is a RecyclerView or a TextView depending on the constructor, so callers must cast it
     * to the type their layout provides.
     */
    public final View listView;
    public final MaterialSwitch enableSwitch;
    public final MaterialButtonToggleGroup modeToggle;
}
