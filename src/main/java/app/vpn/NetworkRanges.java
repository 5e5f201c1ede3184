package app.vpn;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Local IPv4 ranges that stay outside the tunnel while LAN access is on.
 */
public final class NetworkRanges {
    public static final List<String> ipv4Exclusions = Arrays.asList(
            "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16", "224.0.0.0/4");

    public static boolean isLanAccessEnabled(Context context) {
        return context.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).getBoolean("lan_access", false);
    }
}
