/*
 * Binds the picker's items to a RecyclerView using two row kinds. JSON objects with a _header key
 * become styled section-title TextViews, and all other objects become server rows. A server row
 * shows flag, country and name text and a latency label. It also shows either a load bar with a
 * percent label or an unreachable marker, plus an access meter and a highlight on the selected
 * server. Colors come from the picker, and each row's click goes to an ActionClickListener that
 * carries that row's server object.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tasks.TextEdits;

import java.util.Iterator;

import net.milelia.android.R;

import org.json.JSONObject;

import app.vpn.AccessLevel;
import app.vpn.ConnectionController;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/** Adapter for the server picker list, handling section headers and server rows. */
public final class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ServerPickerDialog picker;
    /**
     * View type for server rows. Headers use 0, so this must stay non-zero for onCreateViewHolder
     * to tell the two kinds apart.
     */
    public final int viewType;

    public ServerListAdapter(ServerPickerDialog serverPickerDialog) {
        super();
        this.picker = serverPickerDialog;
        this.viewType = 1;
    }

    @Override
    public final int getItemCount() {
        return this.picker.items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Any item that has a _header key is a header, even when its value is empty.
        return ((JSONObject) this.picker.items.get(position)).has("_header") ? 0 : this.viewType;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ServerPickerDialog picker = this.picker;
        JSONObject server = (JSONObject) picker.items.get(position);
        if (holder instanceof TextViewHolder) {
            ((TextViewHolder) holder).textView.setText(server.optString("_header"));
            return;
        }
        ServerRowHolder rowHolder = (ServerRowHolder) holder;
        String country = server.optString("country");
        // optString returns an empty string, not null, for a missing country, so this check holds.
        Intrinsics.checkNotNull(country);
        String flag = ConnectionController.countryFlagEmoji(country);
        String name = ConnectionController.countryDisplayName(country);
        String nameStr = server.optString("name");
        boolean personal = server.optBoolean("personal", false);
        String text = nameStr;
        // Non-personal servers with a country display name show the flag, the country and the name
        // in parentheses, or only flag and country when the name is empty. In every other case the
        // flag, if any, prefixes the bare name. Example: display name Germany and name Fast 1 give
        // the flag followed by Germany (Fast 1).
        if (!personal && name.length() != 0) {
            Intrinsics.checkNotNull(nameStr);
            text = nameStr.length() > 0 ? flag + " " + name + " (" + nameStr + ")" : flag + " " + name;
        } else if (flag.length() > 0) {
            text = flag + " " + nameStr;
        }
        if (server.optBoolean("censored", false)) {
            text = TextEdits.appendSuffix(text, "  ⚠");
        }
        AccessLevel access = null;
        // Linear search for the level whose code equals the server's access field (0 when
        // missing); if nothing matches, the level falls back to UNKNOWN.
        Iterator iterator = AccessLevels.accessLevels.iterator();
        while (iterator.hasNext()) {
            AccessLevel level = (AccessLevel) iterator.next();
            if (level.code == server.optInt("access", 0)) {
                access = level;
                break;
            }
        }
        AccessLevel access2 = access != null ? access : AccessLevel.UNKNOWN;
        // NONE dims the name and latency to the neutral color and replaces the load display with
        // the unreachable marker.
        boolean isNone = access2 == AccessLevel.NONE;
        rowHolder.nameView.setText(text);
        rowHolder.nameView.setTextColor(isNone ? picker.neutralColor : rowHolder.nameTextColor);
        int rtt = server.optInt("rtt", -1);
        // Latency is shown as formatted milliseconds only when rtt is present and non-negative and
        // the access level is known; otherwise a dash is shown.
        String rttText = rtt >= 0 && access2 != AccessLevel.UNKNOWN
                ? picker.context.getString(R.string.ms_format, rtt)
                : "—";
        rowHolder.latencyView.setText(rttText);
        rowHolder.latencyView.setTextColor(isNone ? picker.neutralColor : rowHolder.latencyTextColor);
        int errorColor = picker.errorColor;
        int warnColor = picker.warnColor;
        int okColor = picker.okColor;
        if (isNone) {
            rowHolder.loadBar.setVisibility(View.GONE);
            rowHolder.loadText.setVisibility(View.GONE);
            rowHolder.unreachableView.setVisibility(View.VISIBLE);
        } else {
            rowHolder.unreachableView.setVisibility(View.GONE);
            rowHolder.loadBar.setVisibility(View.VISIBLE);
            rowHolder.loadText.setVisibility(View.VISIBLE);
            // Stays empty when the server has no load field, which leaves the label blank but
            // visible.
            String loadRaw = "";
            if (server.has("load")) {
                int load = server.optInt("load", 0);
                // Example: a load of 130 becomes 100 and shows a full bar in the error color
                // labeled 100%. A load of 2 shows bar progress 4 but the label 2%.
                int coerced = RangesKt.coerceAtMost(load, 100);
                // Non-zero load shows at least a small sliver of the bar
                rowHolder.loadBar.setProgress(coerced > 0 ? (coerced < 4) ? 4 : coerced : 0);
                // Below 50 uses the ok color, 50 to 79 the warn color, and 80 or more the error
                // color.
                rowHolder.loadBar.setProgressTintList(ColorStateList.valueOf(coerced < 50 ? okColor : coerced < 80 ? warnColor : errorColor));
                loadRaw = coerced + "%";
            } else {
                rowHolder.loadBar.setProgress(0);
            }
            rowHolder.loadText.setText(loadRaw);
        }
        int ordinal = access2.ordinal();
        int scrimColor = picker.scrimColor;
        // Number of filled meter bars and their color for each access level
        Pair pair;
        // The branches follow AccessLevel's declaration order, so reordering the enum changes
        // which meter each level gets.
        switch (ordinal) {
            case 0:
                pair = new Pair(0, scrimColor);
                break;
            case 1:
                pair = new Pair(3, errorColor);
                break;
            case 2:
                pair = new Pair(1, okColor);
                break;
            case 3:
                pair = new Pair(2, okColor);
                break;
            case 4:
                pair = new Pair(3, okColor);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        int intValue = ((Number) pair.getFirst()).intValue();
        int filledColor = ((Number) pair.getSecond()).intValue();
        int index = 0;
        Iterator barIterator = rowHolder.meterBars.iterator();
        while (barIterator.hasNext()) {
            View bar = (View) barIterator.next();
            int nextIndex = index + 1;
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            // Example: a count of 2 with three bars fills bars 0 and 1 and gives bar 2 the scrim
            // color.
            bar.setBackgroundColor(index < intValue ? filledColor : scrimColor);
            index = nextIndex;
        }
        int id = server.optInt("id");
        Integer selectedId = picker.selectedId;
        // Only the row whose id matches the picker's selectedId gets the fixed tint. Other rows
        // are reset to transparent (0), which matters because holders are reused across positions.
        int selectedColor = (selectedId != null && id == selectedId.intValue()) ? Color.parseColor("#141976D2") : 0;
        rowHolder.row.setBackgroundColor(selectedColor);
        // A new listener is created on each bind so the click refers to this position's server,
        // since the holder may have shown a different server before.
        rowHolder.row.setOnClickListener(new ActionClickListener(picker, 1, server));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Header views are built in code rather than inflated: padding of 16/12/16/4 dp, and 12sp
        // bold capitals with extra letter spacing.
        if (type == 0) {
            Context context = parent.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            this.picker.getClass();
            TextView view = new TextView(context);
            float density = context.getResources().getDisplayMetrics().density;
            view.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (4 * density));
            view.setTextSize(12.0f);
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
            view.setAllCaps(true);
            view.setLetterSpacing(0.08f);
            TypedArray style = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
            Intrinsics.checkNotNullExpressionValue(style, "obtainStyledAttributes(...)");
            // Uses the theme's secondary text color, falling back to a fixed default when the
            // attribute is missing; the TypedArray is recycled straight after.
            view.setTextColor(style.getColor(0, 0xFF888888));
            style.recycle();
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new TextViewHolder(view);
        } else {
            // Inflated against the parent for its layout params but not attached, as RecyclerView
            // requires.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
            Intrinsics.checkNotNullExpressionValue(itemView, "inflate(...)");
            return new ServerRowHolder(itemView);
        }
    }
}
