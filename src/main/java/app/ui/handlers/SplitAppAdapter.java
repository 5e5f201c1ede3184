/*
 * Lists apps with an exclusion checkbox for split tunneling. Rows are inflated and bound by hand,
 * and each bound row gets a new click listener that flips its item. The enabled flag is read both
 * when binding and on click, so it can switch the whole list off. Selection changes go out through
 * the Function2 data source given at construction.
 */
package app.ui.handlers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import java.util.ArrayList;

import net.milelia.android.R;
import ui.binding.RowBinding;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class SplitAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds AppItem entries in display order. A position indexes straight into this list, and the
     * item count is its size.
     */
    public final ArrayList items = new ArrayList();
    public final Function2 dataSource;
    /**
     * A change here affects only rows bound afterwards and later clicks. Rows already on screen
     * keep their enabled look until they are bound again.
     */
    public boolean enabled = true;

    public SplitAppAdapter(AppSelectionHandler appSelectionHandler) {
        this.dataSource = appSelectionHandler;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
        Object item = this.items.get(position);
        Intrinsics.checkNotNullExpressionValue(item, "get(...)");
        AppItem appItem = (AppItem) item;
        RowBinding binding = appViewHolder.binding;
        binding.iconView.setImageDrawable(appItem.icon);
        binding.nameView.setText(appItem.label);
        binding.detailView.setText(appItem.packageName);
        // The checkbox follows the stored exclusion flag on every bind, so a recycled row never
        // shows the previous app's state.
        binding.selectBox.setChecked(appItem.excluded);
        binding.rootView.setEnabled(this.enabled);
        // Each bind makes a new listener that captures this item and holder, replacing the one
        // from the row's earlier use.
        binding.rootView.setOnClickListener(new AppItemClickListener(this, appItem, appViewHolder));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        Intrinsics.checkNotNullParameter(recyclerView, "parent");
        // attachToRoot is false because the RecyclerView adds the row itself.
        View inflate = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_split_app, recyclerView, false);
        // missingId tracks the id being looked up so the exception below can name the missing view.
        int missingId = R.id.appCheckbox;
        CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(inflate, R.id.appCheckbox);
        if (checkBox != null) {
            missingId = R.id.appIcon;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(inflate, R.id.appIcon);
            if (imageView != null) {
                missingId = R.id.appLabel;
                TextView labelView = (TextView) ViewBindings.findChildViewById(inflate, R.id.appLabel);
                if (labelView != null) {
                    missingId = R.id.appPackage;
                    TextView packageView = (TextView) ViewBindings.findChildViewById(inflate, R.id.appPackage);
                    if (packageView != null) {
                        return new AppViewHolder(new RowBinding((LinearLayout) inflate, checkBox, imageView, labelView, packageView));
                    }
                }
            }
        }
        // Reached when any of the four child views is absent. missingId then holds the first one
        // not found, and getResourceName turns it into a readable name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(missingId)));
    }
}
