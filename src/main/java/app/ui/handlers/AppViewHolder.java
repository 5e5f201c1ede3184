/*
 * Row holder for the split app list. It keeps the inflated row binding so the adapter can fill the
 * row's views.
 */
package app.ui.handlers;

import androidx.recyclerview.widget.RecyclerView;

import ui.binding.RowBinding;

public final class AppViewHolder extends RecyclerView.ViewHolder {
    public final RowBinding binding;

    public AppViewHolder(RowBinding rowBinding) {
        super(rowBinding.rootView);
        this.binding = rowBinding;
    }
}
