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
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function2;

/**
 * Adapter for the split tunneling app list. enabled applies to every row at once.
 */
public final class SplitAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ArrayList items = new ArrayList();
    public final Function2 dataSource;
    public boolean enabled = true;

    public SplitAppAdapter(AppSelectionHandler appSelectionHandler) {
        this.dataSource = appSelectionHandler;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
        Object obj = this.items.get(i);
        Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
        AppItem appItem = (AppItem) obj;
        RowBinding binding = appViewHolder.binding;
        binding.iconView.setImageDrawable(appItem.icon);
        binding.nameView.setText(appItem.label);
        binding.detailView.setText(appItem.packageName);
        // A checked box means the app is excluded.
        binding.selectBox.setChecked(appItem.excluded);
        // Rows look disabled when the adapter is; AppItemClickListener also checks enabled.
        binding.rootView.setEnabled(this.enabled);
        // A new listener is set on every bind because recycled holders show other items.
        binding.rootView.setOnClickListener(new AppItemClickListener(this, appItem, appViewHolder));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int i) {
        Intrinsics.checkNotNullParameter(recyclerView, "parent");
        // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
        // only for layout params.
        View inflate = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_split_app, recyclerView, false);
        // i2 tracks the id being looked up so the exception below can name the missing view.
        int i2 = R.id.appCheckbox;
        CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(inflate, R.id.appCheckbox);
        if (checkBox != null) {
            i2 = R.id.appIcon;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(inflate, R.id.appIcon);
            if (imageView != null) {
                i2 = R.id.appLabel;
                TextView textView = (TextView) ViewBindings.findChildViewById(inflate, R.id.appLabel);
                if (textView != null) {
                    i2 = R.id.appPackage;
                    TextView textView2 = (TextView) ViewBindings.findChildViewById(inflate, R.id.appPackage);
                    if (textView2 != null) {
                        return new AppViewHolder(new RowBinding((LinearLayout) inflate, checkBox, imageView, textView, textView2));
                    }
                }
            }
        }
        // Any missing child view fails here, at creation, with its resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i2)));
    }
}
