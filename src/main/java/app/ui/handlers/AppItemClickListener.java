/*
 * Toggles one app's exclusion when its row is clicked. It updates the checkbox at once and reports
 * the new value through the adapter's data source, and does nothing while the adapter is disabled.
 */
package app.ui.handlers;

import android.view.View;
import kotlin.jvm.internal.Intrinsics;

public final class AppItemClickListener implements View.OnClickListener {
    public final SplitAppAdapter adapter;
    public final AppItem item;
    public final AppViewHolder holder;

    public AppItemClickListener(SplitAppAdapter splitAppAdapter, AppItem appItem, AppViewHolder appViewHolder) {
        this.adapter = splitAppAdapter;
        this.item = appItem;
        this.holder = appViewHolder;
    }

    @Override
    public final void onClick(View view) {
        SplitAppAdapter splitAppAdapter = this.adapter;
        AppItem appItem = this.item;
        Intrinsics.checkNotNullParameter(appItem, "$item");
        AppViewHolder appViewHolder = this.holder;
        Intrinsics.checkNotNullParameter(appViewHolder, "$holder");
        if (splitAppAdapter.enabled) {
            // The new value is the inverse of the item's stored flag, so excluded false gives
            // true. The item is not changed here, so only the data source records the change.
            boolean excluded = !appItem.excluded;
            appViewHolder.binding.selectBox.setChecked(excluded);
            splitAppAdapter.dataSource.invoke(appItem, excluded);
        }
    }
}
