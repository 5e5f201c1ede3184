package app.ui.handlers;

import b1.g1_2;
import ui.binding.RowBinding;

/**
 * Keeps the row binding so views are not looked up again on each bind.
 */
public final class AppViewHolder extends g1_2 {
    public final RowBinding binding;

    public AppViewHolder(RowBinding rowBinding) {
        super(rowBinding.rootView);
        this.binding = rowBinding;
    }
}
