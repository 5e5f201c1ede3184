/*
 * Sends ServerProbe's UDP probes to a local echo server and to a port with no listener, and checks
 * the quality grade and round-trip time each one reports.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UdpEcho;

/** UDP probes against a plain echo, as the directory's probe ports answer them. */
@RunWith(RobolectricTestRunner.class)
public class ServerProbeTest {

    private static PingResult probe(int port, int seed, int jitterMax) {
        // invoke() returns a general result, which is cast to PingResult. The host is fixed to
        // loopback so the probe reaches the local echo.
        return (PingResult) new ServerProbe(port, seed, jitterMax, "127.0.0.1").invoke();
    }

    @Test
    public void echoAnswersPlainAndPermutedPaddedProbes() throws Exception {
        UdpEcho echo = UdpEcho.start(0);
        try {
            PingResult plain = probe(echo.port(), 0, 0);
            assertEquals(ProbeQuality.GOOD, plain.quality);
            assertTrue(plain.rttMs >= 0);
            // A non-zero seed and jitter bound change the probe's bytes. The echo returns them
            // unchanged, and the probe still grades the answer GOOD.
            PingResult permuted = probe(echo.port(), 12345, 16);
            assertEquals(ProbeQuality.GOOD, permuted.quality);
            assertTrue(permuted.rttMs >= 0);
        } finally {
            echo.stop();
        }
    }

    @Test
    public void silentPortIsPoor() throws Exception {
        int port;
        // The socket is closed once its free port is known, so nothing answers there. The probe
        // gets no reply and reports POOR with an rttMs of -1.
        try (DatagramSocket closed = new DatagramSocket(0)) {
            port = closed.getLocalPort();
        }
        PingResult result = probe(port, 0, 0);
        assertEquals(ProbeQuality.POOR, result.quality);
        assertEquals(-1, result.rttMs);
    }
}
