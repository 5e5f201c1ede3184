/*
 * Holds one server-list row, looking up its child views once when the holder is built so binding
 * need not search the view tree again. It also records the name and latency text colours the
 * layout gave, read before any binding can change them. The three meter bar views are kept in a
 * list ordered bar 1, 2, 3, so a level can be drawn by index.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.milelia.android.R;
import kotlin.collections.CollectionsKt;

public final class ServerRowHolder extends RecyclerView.ViewHolder {
  public final View row;
  public final TextView nameView;
  public final TextView latencyView;
  public final ProgressBar loadBar;
  public final TextView loadText;
  public final TextView unreachableView;
  public final int nameTextColor;
  public final int latencyTextColor;
  public final List<View> meterBars;

  public ServerRowHolder(View it) {
    super(it);
    this.row = it.findViewById(R.id.server_row);
    this.nameView = (TextView) it.findViewById(R.id.server_name);
    this.latencyView = (TextView) it.findViewById(R.id.server_latency);
    this.loadBar = (ProgressBar) it.findViewById(R.id.server_load_bar);
    this.loadText = (TextView) it.findViewById(R.id.server_load_text);
    this.unreachableView = (TextView) it.findViewById(R.id.server_unreachable);
    // Read at construction, so these are the layout's own colours for the two text views.
    this.nameTextColor = nameView.getCurrentTextColor();
    this.latencyTextColor = latencyView.getCurrentTextColor();
    this.meterBars = CollectionsKt.listOf(new View[]{it.findViewById(R.id.meter_bar1), it.findViewById(R.id.meter_bar2), it.findViewById(R.id.meter_bar3)});
  }
}
