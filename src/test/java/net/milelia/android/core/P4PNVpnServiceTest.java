package net.milelia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.ApiClient;
import app.vpn.ConnectionController;
import app.vpn.ConnectionState;
import app.vpn.NetworkRanges;
import app.vpn.StatusInfo;
import app.vpn.StatusListener;
import app.vpn.StatusManager;
import app.vpn.VpnProfile;
import stubs.ApiServer;
import stubs.UdpEcho;

/**
 * Connect and disconnect through ConnectionController, the service and the engine stand-in,
 * against the stub API and a UDP echo on 127.0.0.1. The test plays the system's part: it starts
 * the service Robolectric recorded, and its shadows stand for the platform's tunnel plumbing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {P4PNVpnServiceTest.TunService.class, P4PNVpnServiceTest.TunBuilder.class})
public class P4PNVpnServiceTest {

    /** The platform's socket protection, which needs a real VPN. */
    @Implements(VpnService.class)
    public static class TunService extends ShadowVpnService {
        /**
         * Claiming every socket is protected lets the engine's sockets work without a real VPN.
         */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    /** Records what the service asks of the tunnel builder; establish gives a plain descriptor. */
    @Implements(VpnService.Builder.class)
    public static class TunBuilder {
        /**
         * The list is synchronized because the service builds the tunnel off the test thread while
         * the test reads the calls.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Returning the real builder from every shadowed method keeps chained builder calls
         * working.
         */
        @RealObject
        VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addRoute(InetAddress address, int length) {
            calls.add("route " + address.getHostAddress() + "/" + length);
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int length) {
            calls.add("route " + address + "/" + length);
            return real;
        }

        @Implementation
        protected VpnService.Builder excludeRoute(IpPrefix prefix) {
            calls.add("exclude " + prefix);
            return real;
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String name) {
            calls.add("allow " + name);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String name) {
            calls.add("disallow " + name);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // The returned descriptor is backed by a temporary file, and its close only records
            // the call.
            calls.add("establish");
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            // Closing a real descriptor needs JDK internals that the JVM does not open.
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_ONLY)) {
                @Override
                public void close() {
                    calls.add("close");
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<StatusInfo> seen = Collections.synchronizedList(new ArrayList<StatusInfo>());
    private final StatusListener listener = seen::add;
    // Every service a test starts is kept here, so tearDown can destroy each one and wait for its
    // engine to stop.
    private final List<ServiceController<P4PNVpnService>> services = new ArrayList<>();
    private ApiServer api;
    private UdpEcho echo;
    private File events;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
        events = File.createTempFile("events", ".log");
        api.eventLog = events;
        echo = UdpEcho.start(0);
        ApiClient.baseUrls.clear();
        ApiClient.baseUrls.add(api.baseUrl());
        ApiClient.preferredBaseUrl = null;
        // The controller keeps its state in statics, which outlive a test.
        ConnectionController.state = ConnectionState.DISCONNECTED;
        ConnectionController.disconnectRequested = false;
        // Marking the network available lets connect start at once instead of waiting for a
        // network.
        ConnectionController.networkAvailable = true;
        ConnectionController.waitingForNetwork = false;
        ConnectionController.networkWatcher = null;
        ConnectionController.pendingProfile = null;
        StatusManager.status = new StatusInfo();
        StatusManager.lastBytesIn = 0;
        StatusManager.lastBytesOut = 0;
        TunBuilder.calls.clear();
        // With the application context set, the controller's start requests go through the app,
        // where Robolectric records them for startService to pick up.
        ConnectionController.appContext = app;
        StatusManager.addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Engines still running end here, so their last events cannot reach the next test.
        for (ServiceController<P4PNVpnService> service : services) {
            service.destroy();
            // Destroying a service is only finished once its vpnClient has been cleared.
            await(() -> service.get().vpnClient == null);
        }
        StatusManager.removeListener(listener);
        echo.stop();
        api.stop();
    }

    private static VpnProfile profile(String config) {
        return new VpnProfile("", "Fast-1", "127.0.0.1", 1984, "udp", config, false, "de", null, null, 1 | 32 | 64);
    }

    private void connect(String config) {
        VpnProfile.current = profile(config);
        ConnectionController.instance.connect(VpnProfile.current, true);
    }

    /** Plays the system: starts the service the app asked for. */
    private P4PNVpnService startService() {
        // This takes and removes the oldest start request still pending. It must be the CONNECT
        // action for the current profile's uuid.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service start", intent);
        assertEquals("net.milelia.android.CONNECT", intent.getAction());
        assertEquals(VpnProfile.current.uuid, intent.getStringExtra("profile_uuid"));
        ServiceController<P4PNVpnService> service = Robolectric.buildService(P4PNVpnService.class, intent);
        services.add(service);
        // The start id equals how many services this test has started, so the first start gets id
        // 1 and the second gets id 2.
        return service.create().startCommand(0, services.size()).get();
    }

    /** Disconnects as the user does, and delivers the stop to the service. */
    private void disconnect(P4PNVpnService service) throws Exception {
        // forceDisconnect only asks for a DISCONNECT start. The test hands that intent to the same
        // service instance, then waits until the service has stopped itself and the controller has
        // cleared disconnectRequested.
        ConnectionController.instance.forceDisconnect();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("net.milelia.android.DISCONNECT", stop.getAction());
        service.onStartCommand(stop, 0, 0);
        await(() -> shadowOf(service).isStoppedBySelf() && !ConnectionController.disconnectRequested);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 s, idling the main looper on each pass so that posted work runs while
        // the engine threads make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static boolean is(ConnectionState state) {
        return StatusManager.status.status == state;
    }

    @Test
    public void connectsVerifiesCountsTrafficAndDisconnects() throws Exception {
        // The config points the engine at the UDP echo, which answers the engine's traffic.
        connect("client\nremote 127.0.0.1 " + echo.port() + " udp\n");
        P4PNVpnService service = startService();
        await(() -> is(ConnectionState.CONNECTED));
        StatusInfo connected = StatusManager.status;
        assertEquals("127.0.0.1", connected.publicIp);
        assertEquals("de", connected.country);
        assertEquals("verified", ConnectionController.verificationStatus);
        assertTrue(TunBuilder.calls.contains("establish"));

        // The engine's byte counters reach the listeners with the next snapshot.
        await(() -> StatusManager.status.bytesIn > 0);
        disconnect(service);
        StatusInfo last = seen.get(seen.size() - 1);
        assertEquals(ConnectionState.DISCONNECTED, last.status);
        assertTrue(last.bytesIn > 0 && last.bytesOut > 0);
        // Consecutive duplicate states are merged: DISCONNECTED, CONNECTING, CONNECTING,
        // GETTING_READY, CONNECTED, CONNECTED, DISCONNECTED becomes DISCONNECTED, CONNECTING,
        // GETTING_READY, CONNECTED, DISCONNECTED.
        List<ConnectionState> states = new ArrayList<>();
        for (StatusInfo info : seen) {
            if (states.isEmpty() || states.get(states.size() - 1) != info.status) {
                states.add(info.status);
            }
        }
        assertEquals(Arrays.asList(ConnectionState.DISCONNECTED, ConnectionState.CONNECTING, ConnectionState.GETTING_READY,
                ConnectionState.CONNECTED, ConnectionState.DISCONNECTED), states);

        // Events reach the stub's log after the state changes, so the test waits until connect,
        // success and disconnect have all been logged.
        await(() -> {
            String log = new String(Files.readAllBytes(events.toPath()), "UTF-8");
            return log.contains("\"type\":\"connect\"") && log.contains("\"type\":\"success\"") && log.contains("\"type\":\"disconnect\"");
        });
    }

    @Test
    public void profileWithoutCredentialsConnects() throws Exception {
        // The config asks for a username and password with an auth-user-pass line, and the
        // connection must still be established.
        VpnProfile.current = new VpnProfile("", "Fast-1", "127.0.0.1", 1984, "udp",
                "client\nauth-user-pass\nremote 127.0.0.1 " + echo.port() + " udp\n", false, "de", null, null, 1);
        ConnectionController.instance.connect(VpnProfile.current, true);
        P4PNVpnService service = startService();
        await(() -> is(ConnectionState.CONNECTED));
        disconnect(service);
    }

    @Test
    public void refusedConfigEndsWithReason() throws Exception {
        // A config with no remote line makes the attempt end as DISCONNECTED with INIT_FAILED.
        connect("client\ndev tun\n");
        startService();
        await(() -> is(ConnectionState.DISCONNECTED));
        assertEquals("INIT_FAILED", StatusManager.status.errorMessage);
    }

    @Test
    public void failedConnectRetriesOnceThenFails() throws Exception {
        int closed;
        try (DatagramSocket socket = new DatagramSocket()) {
            closed = socket.getLocalPort();
        }
        // The port was free and has been closed, so no server answers the engine and the first
        // attempt fails.
        connect("client\nremote 127.0.0.1 " + closed + "\n");
        startService();
        await(() -> ConnectionController.retryCount == 1);
        // Advancing the main looper by 2 s runs the scheduled retry, which asks for the service
        // again. That second attempt fails as well and ends with CONNECTION_FAILED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        startService();
        await(() -> is(ConnectionState.DISCONNECTED));
        assertEquals("CONNECTION_FAILED", StatusManager.status.errorMessage);
    }

    @Test
    public void waitsForNetworkAndResumes() throws Exception {
        connect("client\nremote 127.0.0.1 " + echo.port() + "\n");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService("connectivity");
        // connect registers networkWatcher with ConnectivityManager. The test then calls its
        // callbacks directly to simulate the network going away and coming back.
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(ConnectionController.networkWatcher));
        shadowOf(cm).setDefaultNetworkActive(false);
        // After the loss, the attempt stays CONNECTING and its retry info reads WAITING_NETWORK.
        // When the network returns, the retry info is cleared.
        ConnectionController.networkWatcher.onLost(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("WAITING_NETWORK", StatusManager.status.retryInfo);
        assertTrue(is(ConnectionState.CONNECTING));

        // The system has not started the first attempt's service yet.
        shadowOf(app).getNextStartedService();
        shadowOf(cm).setDefaultNetworkActive(true);
        ConnectionController.networkWatcher.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", StatusManager.status.retryInfo);
        // The attempt starts again: the system is asked for the service once more.
        startService();
        await(() -> is(ConnectionState.CONNECTED));
    }

    @Test
    public void tunnelFollowsSplitSettings() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        shadowOf(app.getPackageManager()).installPackage(browser);
        // Mode 1 for apps and for domains excludes the listed app and ranges from the tunnel.
        // lan_access adds every LAN range in NetworkRanges to the exclusions.
        app.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).edit()
                .putInt("split_tunnel_mode", 1)
                .putStringSet("split_tunnel_excluded", new HashSet<>(Arrays.asList("org.example.browser")))
                .putInt("domain_split_mode", 1)
                .putStringSet("domain_split_resolved", new HashSet<>(Arrays.asList("203.0.113.0/24")))
                .putBoolean("lan_access", true)
                .apply();
        connect("client\nremote 127.0.0.1 " + echo.port() + "\n");
        P4PNVpnService service = startService();
        await(() -> TunBuilder.calls.contains("establish"));
        List<String> calls = new ArrayList<>(TunBuilder.calls);
        assertTrue(calls.contains("disallow org.example.browser"));
        // In the exclude modes the default route covers everything, and each excluded range
        // appears as an exclude call.
        assertTrue(calls.contains("route 0.0.0.0/0"));
        assertTrue(calls.contains("exclude 203.0.113.0/24"));
        for (String lan : NetworkRanges.ipv4Exclusions) {
            assertTrue(lan, calls.contains("exclude " + lan));
        }

        // "Only" modes: just the listed apps and the white list's ranges use the tunnel.
        disconnect(service);
        TunBuilder.calls.clear();
        // The excluded-app set is left in place. In mode 2 that same browser becomes an allowed
        // app, and only the white-list range is routed: there is no default route and no LAN
        // exclusion.
        app.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).edit()
                .putInt("split_tunnel_mode", 2)
                .putInt("domain_split_mode", 2)
                .putStringSet("domain_split_resolved_white", new HashSet<>(Arrays.asList("192.0.2.0/24")))
                .apply();
        connect("client\nremote 127.0.0.1 " + echo.port() + "\n");
        startService();
        await(() -> TunBuilder.calls.contains("establish"));
        calls = new ArrayList<>(TunBuilder.calls);
        assertTrue(calls.contains("allow org.example.browser"));
        assertTrue(calls.contains("route 192.0.2.0/24"));
        assertTrue(!calls.contains("route 0.0.0.0/0") && !calls.contains("exclude 192.168.0.0/16"));
    }
}
