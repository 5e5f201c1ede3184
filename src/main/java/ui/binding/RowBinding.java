/*
 * Holds the views of one list row: a root layout with a checkbox, an icon and two text views. Each
 * is set once by the constructor and exposed as a final field.
 */
package ui.binding;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds view bindings for a list row layout.
 */
public final class RowBinding {
    public final LinearLayout rootView;
    public final CheckBox selectBox;
    public final ImageView iconView;
    public final TextView nameView;
    public final TextView detailView;

    public RowBinding(LinearLayout rootView, CheckBox selectBox, ImageView iconView,
                      TextView nameView, TextView detailView) {
        this.rootView = rootView;
        this.selectBox = selectBox;
        this.iconView = iconView;
        this.nameView = nameView;
        this.detailView = detailView;
    }
}
