package app.ui.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import app.vpn.PingResult;
import androidx.appcompat.app.AppCompatActivity;
import net.milelia.android.ui.MainActivity;
import net.milelia.android.ui.SplitTunnelingActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Lambda;

public final class SplitTunnelLambda extends Lambda implements AppSelectionHandler {
    public final AppCompatActivity captured;
    public final int mode;

    public SplitTunnelLambda(AppCompatActivity activity, int mode) {
        super(2);
        this.mode = mode;
        this.captured = activity;
    }

    @Override
  public final Object invoke(Object obj, Object obj2) {
    Unit unit = Unit.INSTANCE;
    // Mode 0 expects a String key and a PingResult, and captured must be a MainActivity. Any other
    // mode expects an AppItem and a Boolean, and captured must be a SplitTunnelingActivity,
    // otherwise the cast throws.
    switch (mode) {
      case 0:
        String str = (String) obj;
        PingResult pingResult = (PingResult) obj2;
        Intrinsics.checkNotNullParameter(str, "key");
        Intrinsics.checkNotNullParameter(pingResult, "r");
        MainActivity ma = (MainActivity) captured;
        ma.runOnUiThread(new ProbeResultRunnable(ma, str, pingResult));
        return unit;
      default:
        AppItem appItem = (AppItem) obj;
        // Unboxing throws NullPointerException if obj2 is null.
        boolean checked = (Boolean) obj2;
        Intrinsics.checkNotNullParameter(appItem, "item");
        appItem.excluded = checked;
        SplitTunnelingActivity split = (SplitTunnelingActivity) captured;
        String pkg = appItem.packageName;
        Intrinsics.checkNotNullParameter(split, "ctx");
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        String str2 = "p4pn_prefs";
        SharedPreferences prefs = split.getSharedPreferences(str2, Context.MODE_PRIVATE);
        Set<String> p2 = SetsKt.emptySet();
        Set<String> savedSet = prefs.getStringSet("split_tunnel_excluded", p2);
        // The default covers a missing key. This check also covers a stored null.
        if (savedSet == null) {
          savedSet = p2;
        }
        // The set returned by getStringSet must not be modified, so all edits go to a copy.
        Set<String> currentSet = new HashSet<>(new HashSet<>(savedSet));
        // Adding a package already present, or removing one that is absent, leaves the set
        // unchanged, but it is still written back.
        if (checked) {
          currentSet.add(pkg);
        } else {
          currentSet.remove(pkg);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        split.getSharedPreferences(str2, Context.MODE_PRIVATE).edit().putStringSet("split_tunnel_excluded", new HashSet<>(currentSet)).apply();
        return unit;
    }
  }
}
