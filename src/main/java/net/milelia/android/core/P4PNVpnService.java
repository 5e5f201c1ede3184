/*
 * A VpnService whose worker field marks the single current connect attempt. onStartCommand swaps
 * in a new worker and reads the engine to stop in one locked step, so onEvent, onTraffic,
 * buildTunnel and teardown can ignore any thread that is no longer current. buildTunnel turns the
 * stored app, domain and LAN settings into VpnService.Builder addresses, app filters and routes,
 * then replaces the tunnel descriptor under the service's monitor. teardown, run by the current
 * worker, clears worker and engine, closes the tunnel and stops the foreground service.
 */
package net.milelia.android.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.milelia.android.R;

import app.concurrent.DispatchTask;
import app.vpn.AppLog;
import app.vpn.ConnectionController;
import app.vpn.NetworkRanges;
import app.vpn.StatusManager;
import app.vpn.VpnProfile;

/**
 * The VPN service: CONNECT runs VpnProfile.current through the engine on a worker thread
 * (DispatchTask kind 3), DISCONNECT stops the engine. Engine events reach ConnectionController on
 * the main thread (DispatchTask kind 4). Only the newest worker's events, traffic and teardown
 * count, so a superseded attempt cannot disturb the one that replaced it.
 */
public class P4PNVpnService extends VpnService implements OpenVPN3Client.EventCallback {

    public static final String ACTION_CONNECT = "net.milelia.android.CONNECT";
    public static final String ACTION_DISCONNECT = "net.milelia.android.DISCONNECT";
    static final String CHANNEL_ID = "vpn";
    static final int NOTIFICATION_ID = 1;

    public final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Read together with worker under the monitor, so DISCONNECT and a new CONNECT only stop an
     * engine while a worker is current; teardown clears it.
     */
    public volatile OpenVPN3Client vpnClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the engine callbacks compare Thread.currentThread() against it without
     * taking the lock.
     */
    private volatile Thread worker;
    /**
     * Profile of the latest CONNECT; buildTunnel reads it for the session name.
     */
    private volatile VpnProfile profile;
    /**
     * Replaced and closed only while holding the service's monitor, since closeTunnel is
     * synchronized on it.
     */
    private ParcelFileDescriptor tunnel;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is stored, not the service, so the static field never holds the
        // service itself.
        ConnectionController.appContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches neither action and ends in
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_DISCONNECT.equals(action)) {
            OpenVPN3Client client;
            synchronized (this) {
                // With an engine present, stopping it is left to end the attempt; the worker's own
                // teardown then closes the tunnel and stops the service.
                client = worker != null ? vpnClient : null;
                // A worker that has no engine yet is dropped: its tunnel and events are refused.
                if (client == null) {
                    worker = null;
                }
            }
            if (client != null) {
                client.stop();
            } else {
                // No engine to stop, so the foreground service is stopped here directly.
                stopService();
            }
            return START_NOT_STICKY;
        }
        if (!ACTION_CONNECT.equals(action)) {
            return START_NOT_STICKY;
        }
        // Goes foreground before the profile check, so even a rejected CONNECT posts its
        // notification before stopping.
        startInForeground();
        VpnProfile current = VpnProfile.current;
        String uuid = intent.getStringExtra("profile_uuid");
        // A uuid extra naming another profile than VpnProfile.current rejects the request; a
        // missing extra accepts whichever profile is current.
        if (current == null || (uuid != null && !uuid.equals(current.uuid))) {
            AppLog.log("No profile to connect");
            stopService();
            return START_NOT_STICKY;
        }
        // Set before the worker exists, so the new attempt's buildTunnel reads this profile's
        // name.
        profile = current;
        OpenVPN3Client previous;
        Thread thread = new Thread(new DispatchTask(this, 3, current), "P4PNVpnService");
        // Reading the old engine and installing the new worker in one step means the old worker's
        // callbacks and teardown are ignored from here on.
        synchronized (this) {
            previous = worker != null ? vpnClient : null;
            worker = thread;
        }
        if (previous != null) {
            // Stopped outside the lock; its thread is no longer worker, so its teardown returns
            // without touching the new attempt.
            previous.stop();
        }
        thread.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops whatever engine is set; worker and tunnel are left as they are.
        OpenVPN3Client client = vpnClient;
        if (client != null) {
            client.stop();
        }
        super.onDestroy();
    }

    /**
     * Puts every inline block's closing tag on a line of its own; a key whose last line runs into
     * its closing tag (e.g. "...-----</tls-crypt>") is otherwise not recognised. Line endings
     * become "\n".
     */
    public String patchConfig(String config) {
        // The "\r\n" replacement runs first so a Windows line ending becomes one "\n" rather than
        // two. The pattern then breaks before any closing tag preceded by a non-newline character,
        // e.g. "AB==</key>" becomes "AB==\n</key>"; a tag already at the start of a line is
        // untouched.
        return config.replace("\r\n", "\n").replace('\r', '\n').replaceAll("([^\n])(</[A-Za-z-]+>)", "$1\n$2");
    }

    /** Called by the worker when its attempt is over; a superseded worker leaves the service alone. */
    public void teardown() {
        synchronized (this) {
            // Only the current worker gets past this check; clearing worker and vpnClient together
            // means a later DISCONNECT finds no engine and stops the service directly.
            if (Thread.currentThread() != worker) {
                return;
            }
            worker = null;
            vpnClient = null;
        }
        // Runs after the lock is released, but closeTunnel takes the same monitor again, so it
        // cannot interleave with buildTunnel's swap.
        closeTunnel();
        stopService();
    }

    @Override
    public void onEvent(String name, String info) {
        if (Thread.currentThread() == worker) {
            // Posted to the main looper, so ConnectionController receives events on the main
            // thread in the order the engine emitted them.
            mainHandler.post(new DispatchTask(name, 4, info));
        }
    }

    @Override
    public void onTraffic(long bytesIn, long bytesOut) {
        if (Thread.currentThread() == worker) {
            // Counters from a superseded attempt are dropped, so StatusManager only sees the
            // current attempt's traffic.
            StatusManager.updateTraffic(bytesIn, bytesOut);
        }
    }

    /**
     * Builds the tunnel with what the settings screens store: apps (split_tunnel_mode 1 = the
     * listed apps bypass the VPN, 2 = only they use it), domains (domain_split_mode 1 = the
     * resolved CIDRs bypass the VPN, 2 = only the white list's CIDRs use it) and LAN access.
     */
    @Override
    public boolean buildTunnel(String address, int prefixLength, List<String> dnsServers) {
        // A superseded worker gets false and no tunnel is established for it.
        if (Thread.currentThread() != worker) {
            return false;
        }
        SharedPreferences prefs = getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE);
        VpnService.Builder builder = new VpnService.Builder();
        VpnProfile current = profile;
        // Session label: the profile name, or the app name when the profile is unset or its name
        // empty.
        builder.setSession(current != null && current.name.length() > 0 ? current.name : getString(R.string.app_name));
        try {
            builder.addAddress(InetAddress.getByName(address), prefixLength);
            for (String dns : dnsServers) {
                builder.addDnsServer(InetAddress.getByName(dns));
            }
        } catch (IOException e) {
            AppLog.log("Bad tunnel address: " + e.getMessage());
            return false;
        }

        // Without the mode key the legacy boolean maps true to 1 and false to 0; any stored mode
        // other than 1 or 2 applies no app filter.
        int splitMode = prefs.contains("split_tunnel_mode") ? prefs.getInt("split_tunnel_mode", 0)
                : prefs.getBoolean("split_tunnel_enabled", false) ? 1 : 0;
        if (splitMode == 1 || splitMode == 2) {
            for (String packageName : prefs.getStringSet("split_tunnel_excluded", Collections.<String>emptySet())) {
                try {
                    // Mode 1 disallows each listed package and mode 2 allows only them; a package
                    // that is not installed is logged and skipped instead of failing the build.
                    if (splitMode == 1) {
                        builder.addDisallowedApplication(packageName);
                    } else {
                        builder.addAllowedApplication(packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    AppLog.log("Split tunnelling: app not installed: " + packageName);
                }
            }
        }

        int domainMode = prefs.contains("domain_split_mode") ? prefs.getInt("domain_split_mode", 0)
                : prefs.getBoolean("domain_split_enabled", false) ? 1 : 0;
        // Mode 2 routes only the white list's CIDRs, IPv4 and IPv6 alike, through the tunnel; LAN
        // exclusions are not applied because nothing else is routed.
        if (domainMode == 2) {
            for (String cidr : prefs.getStringSet("domain_split_resolved_white", Collections.<String>emptySet())) {
                addPrefix(builder, cidr, false);
            }
        } else {
            // Otherwise all traffic is routed, minus the resolved bypass CIDRs in mode 1 and the
            // LAN ranges when LAN access is on.
            List<String> excluded = new ArrayList<>();
            if (domainMode == 1) {
                excluded.addAll(prefs.getStringSet("domain_split_resolved", Collections.<String>emptySet()));
            }
            if (NetworkRanges.isLanAccessEnabled(this)) {
                excluded.addAll(NetworkRanges.ipv4Exclusions);
            }
            // All IPv6 is routed here; excluded IPv6 prefixes take effect only on API 33 and
            // later, because parseIpv4 drops them on older versions.
            builder.addRoute("::", 0);
            if (Build.VERSION.SDK_INT >= 33) {
                // excludeRoute exists from API 33, so the default route plus exclusions is enough
                // there.
                builder.addRoute("0.0.0.0", 0);
                for (String cidr : excluded) {
                    addPrefix(builder, cidr, true);
                }
            } else {
                // Without excludeRoute the IPv4 space is covered around the excluded ranges.
                addIpv4RoutesAround(builder, 0, 0, parseIpv4(excluded));
            }
        }

        // establish returns null when the app is not prepared as the VPN; the null is still
        // stored, any previous tunnel is closed, and false is returned.
        ParcelFileDescriptor fd = builder.establish();
        synchronized (this) {
            // The old descriptor is closed only once the new one exists, and under the lock so
            // teardown cannot close a half-swapped tunnel.
            closeTunnel();
            tunnel = fd;
        }
        return fd != null;
    }

    /**
     * Parses "address/length"; a missing slash, a bad number, an unresolvable address or a
     * rejected prefix is logged and the entry skipped. Exclusion builds an IpPrefix for
     * excludeRoute and is only requested on API 33 and later; inclusion uses addRoute.
     */
    private static void addPrefix(VpnService.Builder builder, String cidr, boolean exclude) {
        try {
            int slash = cidr.indexOf('/');
            InetAddress address = InetAddress.getByName(cidr.substring(0, slash));
            int length = Integer.parseInt(cidr.substring(slash + 1));
            if (exclude) {
                builder.excludeRoute(new IpPrefix(address, length));
            } else {
                builder.addRoute(address, length);
            }
        } catch (IOException | RuntimeException e) {
            AppLog.log("Skipped route " + cidr + ": " + e.getMessage());
        }
    }

    // IPv4 prefixes as {network, length}; others are skipped.
    private static List<long[]> parseIpv4(List<String> cidrs) {
        List<long[]> result = new ArrayList<>();
        for (String cidr : cidrs) {
            try {
                int slash = cidr.indexOf('/');
                byte[] bytes = InetAddress.getByName(cidr.substring(0, slash)).getAddress();
                if (bytes.length == 4) {
                    long value = ((bytes[0] & 0xffL) << 24) | ((bytes[1] & 0xffL) << 16) | ((bytes[2] & 0xffL) << 8) | (bytes[3] & 0xffL);
                    // The network is stored unmasked; addIpv4RoutesAround aligns it to its prefix
                    // boundary.
                    result.add(new long[]{value, Integer.parseInt(cidr.substring(slash + 1))});
                }
            } catch (IOException | RuntimeException e) {
                AppLog.log("Skipped route " + cidr + ": " + e.getMessage());
            }
        }
        return result;
    }

    // Adds network/length, split into halves wherever an excluded prefix lies inside it.
    private static void addIpv4RoutesAround(VpnService.Builder builder, long network, int length, List<long[]> excluded) {
        // Block size of this prefix: length 0 gives 2^32 addresses, length 24 gives 256.
        long size = 1L << (32 - length);
        for (long[] ex : excluded) {
            long exSize = 1L << (32 - ex[1]);
            long exStart = ex[0] & ~(exSize - 1) & 0xffffffffL;
            // The block lies wholly inside an exclusion, so no route is added for it.
            if (exStart <= network && network + size <= exStart + exSize) {
                return;
            }
            if (network <= exStart && exStart < network + size) {
                addIpv4RoutesAround(builder, network, length + 1, excluded);
                addIpv4RoutesAround(builder, network + size / 2, length + 1, excluded);
                return;
            }
        }
        // The network is non-negative and below 2^32, so shifting right by 24 gives the first
        // octet without a mask.
        builder.addRoute((network >> 24) + "." + ((network >> 16) & 255) + "." + ((network >> 8) & 255) + "." + (network & 255), length);
    }

    private void startInForeground() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist from API 26; low importance keeps the ongoing notification quiet.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.vpn_notification_text))
                .setOngoing(true)
                .build();
        // From API 34 startForeground must name a foreground service type, and it has to match the
        // type declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Removes the notification, then stops the service; stopSelf without a start id stops it even
     * if later start commands arrived.
     */
    private void stopService() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * Synchronized on the service, the same monitor as buildTunnel's swap and teardown's worker
     * check; a failed close is logged and the field is still cleared.
     */
    private synchronized void closeTunnel() {
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException e) {
                AppLog.log("Tunnel close failed: " + e.getMessage());
            }
            tunnel = null;
        }
    }
}
