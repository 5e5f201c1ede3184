/*
 * Implements a two-argument callback whose behaviour depends on the mode given with the captured
 * activity. Mode 0 forwards a probe key and PingResult to the MainActivity UI thread through
 * ProbeResultRunnable. Any other mode records an app's checkbox state on the AppItem and in the
 * stored set of excluded package names.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import app.vpn.PingResult;
import androidx.appcompat.app.AppCompatActivity;
import net.milelia.android.ui.MainActivity;
import net.milelia.android.ui.SplitTunnelingActivity;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SplitTunnelLambda extends Lambda implements AppSelectionHandler {
    public final AppCompatActivity captured;
    /**
     * 0 requires the captured activity to be a MainActivity; any other value requires a
     * SplitTunnelingActivity, or the casts below throw.
     */
    public final int mode;

    public SplitTunnelLambda(AppCompatActivity activity, int mode) {
        super(2);
        this.mode = mode;
        this.captured = activity;
    }

    @Override
  public final Object invoke(Object first, Object second) {
    Unit unit = Unit.INSTANCE;
    switch (mode) {
      case 0:
        String key = (String) first;
        PingResult pingResult = (PingResult) second;
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(pingResult, "r");
        MainActivity ma = (MainActivity) captured;
        // The callback may arrive off the UI thread, so the result is posted there instead of
        // being applied directly.
        ma.runOnUiThread(new ProbeResultRunnable(ma, key, pingResult));
        return unit;
      default:
        AppItem appItem = (AppItem) first;
        // Unboxing throws NullPointerException if second is null.
        boolean checked = (Boolean) second;
        Intrinsics.checkNotNullParameter(appItem, "item");
        // The in-memory item is updated before the preference, so the list reflects the change
        // immediately.
        appItem.excluded = checked;
        SplitTunnelingActivity split = (SplitTunnelingActivity) captured;
        String pkg = appItem.packageName;
        Intrinsics.checkNotNullParameter(split, "ctx");
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        String prefsName = "p4pn_prefs";
        SharedPreferences prefs = split.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Set<String> emptySet = SetsKt.emptySet();
        Set<String> savedSet = prefs.getStringSet("split_tunnel_excluded", emptySet);
        if (savedSet == null) {
          savedSet = emptySet;
        }
        // The stored set is copied before editing because Android does not allow modifying the
        // instance getStringSet returns.
        Set<String> currentSet = new HashSet<>(new HashSet<>(savedSet));
        if (checked) {
          // Adding an already excluded package, or removing one that is absent, leaves the set
          // unchanged.
          currentSet.add(pkg);
        } else {
          currentSet.remove(pkg);
        }
        // A fresh set is written; apply saves it asynchronously.
        split.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putStringSet("split_tunnel_excluded", new HashSet<>(currentSet)).apply();
        return unit;
    }
  }
}
