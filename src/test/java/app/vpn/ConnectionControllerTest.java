/*
 * Drives ConnectionController's state machine by feeding it engine status strings directly, and
 * checks the snapshots StatusManager publishes to a recording listener. The stub API answers the
 * verification that follows a CONNECTED event, and it writes the reported events to a temporary
 * log that the tests poll. Every controller and status static is reset before each test, because
 * the controller and StatusManager keep their state in statics. A final test writes traffic and
 * status from two threads at once to check that neither update is lost.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

/** The connection state machine driven by engine events, with the stub API for verify and events. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionControllerTest {
    private ApiServer server;
    /**
     * Collects every snapshot the listener receives. The listener is registered in setUp, and the
     * first test expects the first snapshot, before any connect, to be DISCONNECTED.
     */
    private final List<StatusInfo> seen = new ArrayList<>();
    private final StatusListener listener = seen::add;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(0);
        server.eventLog = File.createTempFile("events", ".log");
        server.eventLog.deleteOnExit();
        ApiClient.baseUrls.clear();
        ApiClient.baseUrls.add(server.baseUrl());
        ApiClient.preferredBaseUrl = null;
        // With no application context, the tests here feed engine events by hand instead of going
        // through a running service.
        ConnectionController.appContext = null;
        ConnectionController.state = ConnectionState.DISCONNECTED;
        ConnectionController.authFailed = false;
        ConnectionController.disconnectRequested = false;
        VpnProfile.current = null;
        StatusManager.status = new StatusInfo();
        StatusManager.addListener(listener);
    }

    @After
    public void tearDown() {
        StatusManager.removeListener(listener);
        server.stop();
    }

    /**
     * Runs the tasks queued on the main looper. The tests call it before reading `seen`, because
     * listener snapshots only appear after the looper runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectedEventIsVerifiedThenConnected() throws Exception {
        assertEquals(ConnectionState.DISCONNECTED, seen.get(0).status);
        ConnectionController.instance.connect(null, true);
        ConnectionController.instance.onStatusChanged("AUTH", "");
        idle();
        assertEquals(ConnectionState.CONNECTING, seen.get(seen.size() - 1).status);
        assertEquals("AUTH", StatusManager.status.message);

        // CONNECTED is not reported straight away. The state moves to GETTING_READY synchronously
        // while the verification against the stub runs.
        ConnectionController.instance.onStatusChanged("CONNECTED", "");
        assertEquals(ConnectionState.GETTING_READY, ConnectionController.state);
        assertEquals(ConnectionState.GETTING_READY, StatusManager.status.status);
        // The verification finishes off the test thread. The loop polls for up to 250 × 20 ms = 5
        // s, idling the looper on each pass so that posted results are delivered.
        for (int i = 0; i < 250 && ConnectionController.state != ConnectionState.CONNECTED; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(ConnectionState.CONNECTED, ConnectionController.state);
        assertEquals("127.0.0.1", StatusManager.status.publicIp);
        idle();
        assertEquals(ConnectionState.CONNECTED, seen.get(seen.size() - 1).status);
        assertTrue(waitForEvent("\"success\""));
    }

    @Test
    public void authFailureEndsAttemptAndMutesEventsUntilDisconnected() {
        ConnectionController.instance.connect(null, false);
        // An auth failure ends the attempt at once with CONNECTION_FAILED. A later CONNECTED is
        // ignored, and only a DISCONNECTED event clears the authFailed flag.
        ConnectionController.instance.onStatusChanged("AUTH_FAILED", "bad credentials");
        assertEquals(ConnectionState.DISCONNECTED, ConnectionController.state);
        assertEquals("CONNECTION_FAILED", StatusManager.status.errorMessage);
        ConnectionController.instance.onStatusChanged("CONNECTED", "");
        assertEquals(ConnectionState.DISCONNECTED, ConnectionController.state);
        ConnectionController.instance.onStatusChanged("DISCONNECTED", "");
        assertFalse(ConnectionController.authFailed);
    }

    @Test
    public void secondDropExhaustsRetries() throws Exception {
        ConnectionController.instance.connect(null, false);
        ConnectionController.instance.onStatusChanged("CONNECTED", "");
        // A drop after connecting starts a retry rather than ending the attempt. "RETRY:1/1" shows
        // that this first retry is also the last one allowed.
        ConnectionController.instance.onStatusChanged("DISCONNECTED", "");
        assertEquals(ConnectionState.CONNECTING, ConnectionController.state);
        assertEquals("RETRY:1/1", StatusManager.status.retryInfo);
        // The second drop finds no retries left. It ends the attempt with CONNECTION_FAILED, and a
        // CONNECTION_TIMEOUT event reaches the stub's log.
        ConnectionController.instance.onStatusChanged("DISCONNECTED", "");
        assertEquals(ConnectionState.DISCONNECTED, ConnectionController.state);
        assertEquals("CONNECTION_FAILED", StatusManager.status.errorMessage);
        assertTrue(waitForEvent("CONNECTION_TIMEOUT"));
    }

    @Test
    public void trafficUpdatesAndStateChangesFromTwoThreadsKeepBoth() throws Exception {
        // One thread counts traffic from 1 up to n while this thread keeps replacing the status.
        // The loop runs for at least n passes and for as long as the traffic thread is alive. The
        // final bytesIn must equal n, and each message must read back as written, so neither kind
        // of update may overwrite the other.
        int n = 20000;
        Thread traffic = new Thread(() -> {
            for (int i = 1; i <= n; i++) StatusManager.updateTraffic(i, i);
        });
        traffic.start();
        for (int j = 1; traffic.isAlive() || j <= n; j++) {
            StatusManager.setStatus(ConnectionState.CONNECTING, "m" + j, null, null, 12);
            assertEquals("m" + j, StatusManager.status.message);
        }
        assertEquals(n, StatusManager.status.bytesIn);
    }

    @Test
    public void profileWithoutCredentialsHashes() {
        // The profile is built with a null first argument. Putting it in a HashSet and finding it
        // again exercises its hashCode and equals with that null.
        VpnProfile profile = new VpnProfile(null, "x", "h", 1, "udp", "", false, "de", null, null, 1);
        assertTrue(new java.util.HashSet<>(java.util.Collections.singleton(profile)).contains(profile));
    }

    /**
     * Polls the stub's event log for the text, for up to 250 × 20 ms = 5 s, and returns false if
     * the text never appears.
     */
    private boolean waitForEvent(String text) throws Exception {
        for (int i = 0; i < 250; i++) {
            if (new String(Files.readAllBytes(server.eventLog.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
