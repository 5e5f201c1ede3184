/*
 * Measures a server over UDP. invoke sends 64 authenticated probes back to back, collects replies
 * for up to 2.5 s, and returns a PingResult with the lowest round-trip time in ms, received KiB
 * per second and a quality. buildPacket and matchReply share a psk derived from the seed. With a
 * nonzero seed every byte is also mapped through a permutation that changes each 600-second
 * window, and zero padding of a window-dependent length may be appended.
 */
package app.vpn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

public final class ServerProbe extends Lambda implements Function0 {
    public final String host;
    public final int port;
    public final int seed;
    public final int jitterMax;

    public ServerProbe(int port, int seed, int jitterMax, String host) {
        super(0);
        this.host = host;
        this.port = port;
        this.seed = seed;
        this.jitterMax = jitterMax;
    }

    @Override
    public final Object invoke() {
        String host = this.host;
        int port = this.port;
        // Seconds since the epoch divided by 600, so 1,200,000 s falls in window 2000; the
        // permutation and the padding stay fixed within one window.
        int timeWindow = (int) ((System.currentTimeMillis() / 1000) / 600);
        int seed = this.seed;
        int probeLen = 0;
        int[] sendPermuted = null;
        int[] recvPermuted = null;

        // A zero seed leaves both tables null, so packets go out unpermuted and unpadded.
        if (seed != 0) {
            int state = mix32(timeWindow * seed);
            // Fisher-Yates shuffle of byte values; the inverse table decodes replies
            int[] table = new int[256];
            for (int i = 0; i < 256; i++) table[i] = i;
            // xorshift32 steps drive the shuffle; since only swaps are made and j stays within
            // 0..255, table remains a permutation, which the inverse below needs.
            for (int i = 255; i > 0; i--) {
                state ^= state << 13;
                state ^= state >>> 17;
                state ^= state << 5;
                int j = state % (i + 1) & 255;
                int tmp = table[i]; table[i] = table[j]; table[j] = tmp;
            }
            recvPermuted = new int[256];
            // If send maps byte b to table[b], receive maps table[b] back to b.
            for (int i = 0; i < 256; i++) recvPermuted[table[i]] = i;
            sendPermuted = table;
        }

        if (seed != 0 && jitterMax > 0) {
            // Unsigned value modulo jitterMax + 1 gives 0..jitterMax; with jitterMax 15 every
            // probe in this call gets the same 0 to 15 zero bytes.
            probeLen = (int) ((mix32(timeWindow * seed + 1111575635) & 0xFFFFFFFFL) % (jitterMax + 1L));
        }

        String seedStr = String.valueOf(seed);
        Charset charset = Charsets.US_ASCII;
        // The psk is HMAC-SHA256 keyed with the seed's decimal ASCII digits, so seed 42 uses the
        // key "42". A failure here lies outside the try below and escapes invoke instead of giving
        // a POOR result.
        byte[] seedBytes = seedStr.getBytes(charset);
        byte[] labelBytes = "p4pn-probe-v1".getBytes(charset);
        byte[] psk;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(seedBytes, "HmacSHA256"));
            psk = mac.doFinal(labelBytes);
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }

        byte[] sessionNonce = new byte[8];
        // Fresh per call; matchReply requires replies to echo it, so replies to an earlier invoke
        // are ignored.
        new SecureRandom().nextBytes(sessionNonce);

        DatagramSocket socket = null;
        try {
            InetAddress serverAddr = resolveHost(host);
            socket = new DatagramSocket();
            // A larger buffer lets replies to all 64 probes queue up; a refused size is ignored.
            try { socket.setReceiveBufferSize(1048576); } catch (Exception e) {}
            int sentCount = 64;
            long[] sendTimes = new long[64];
            int[] sendSizes = new int[64];

            // Send probes
            for (int seq = 0; seq < sentCount; seq++) {
                byte[] packet = buildPacket(psk, sessionNonce, seq);
                if (sendPermuted != null) {
                    byte[] obfuscated = new byte[packet.length];
                    for (int i = 0; i < obfuscated.length; i++)
                        obfuscated[i] = (byte) sendPermuted[packet[i] & 0xFF];
                    packet = obfuscated;
                }
                // Padding is appended after permutation, so it goes out as plain zero bytes.
                if (probeLen > 0) packet = ArraysKt.plus(packet, new byte[probeLen]);
                sendSizes[seq] = packet.length;
                sendTimes[seq] = System.nanoTime();
                socket.send(new java.net.DatagramPacket(packet, packet.length, serverAddr, port));
            }

            // Receive replies
            boolean[] received = new boolean[sentCount];
            int totalReceived = 0;
            int totalRecvBytes = 0;
            long lowestRtt = Long.MAX_VALUE;
            long firstRecvTime = Long.MAX_VALUE;
            long lastRecvTime = 0;
            long deadline = System.nanoTime() + 2500 * 1000000L;
            byte[] recvBuf = new byte[2048];

            while (totalReceived < sentCount) {
                long remainingMs = (deadline - System.nanoTime()) / 1000000L;
                if (remainingMs <= 0) break;
                int timeout = (int) remainingMs;
                if (timeout < 1) timeout = 1;
                socket.setSoTimeout(timeout);

                java.net.DatagramPacket recvPacket = new java.net.DatagramPacket(recvBuf, recvBuf.length);
                try { socket.receive(recvPacket); } catch (SocketTimeoutException e) { break; }
                long recvTime = System.nanoTime();
                // Replies are assumed to carry the same trailing padding, so probeLen bytes are
                // dropped; a reply no longer than the padding is skipped.
                int dataLen = recvPacket.getLength() - probeLen;
                if (dataLen <= 0) continue;

                // This is the reused recvBuf, so both branches copy the first dataLen bytes out of
                // it.
                byte[] data = recvPacket.getData();
                byte[] decrypted;
                if (recvPermuted != null) {
                    decrypted = new byte[dataLen];
                    for (int i = 0; i < dataLen; i++)
                        decrypted[i] = (byte) recvPermuted[data[i] & 0xFF];
                } else {
                    decrypted = Arrays.copyOf(data, dataLen);
                }

                Integer matchedSeq = matchReply(decrypted, psk, sessionNonce);
                if (matchedSeq == null) continue;
                int sq = matchedSeq;
                // Out-of-range or repeated sequence numbers are skipped, so a duplicated reply
                // counts once.
                if (sq < 0 || sq >= sentCount || received[sq]) continue;
                received[sq] = true;
                totalReceived++;
                totalRecvBytes += recvPacket.getLength();

                long rtt = recvTime - sendTimes[sq];
                if (rtt < lowestRtt) lowestRtt = rtt;
                if (recvTime < firstRecvTime) firstRecvTime = recvTime;
                if (recvTime > lastRecvTime) lastRecvTime = recvTime;
            }

            if (totalReceived == 0) {
                return new PingResult(-1, -1, ProbeQuality.POOR);
            }

            PingResult result;
            int rttMs = (int) (lowestRtt / 1000000L);
            double elapsedSec = (lastRecvTime - firstRecvTime) / 1e9;
            if (totalReceived >= 2 && elapsedSec > 0) {
                // Bytes over the span from first to last reply: 64 replies of 28 bytes over 0.05 s
                // give 1792 / 1024 / 0.05 = 35. One reply or a zero span gives -1.
                int kbps = (int) (totalRecvBytes / 1024.0 / elapsedSec);
                result = new PingResult(rttMs, kbps, ProbeQuality.GOOD);
            } else {
                result = new PingResult(rttMs, -1, ProbeQuality.GOOD);
            }
            return result;

        } catch (Exception e) {
            // Resolution, socket and send failures, and probeMac's IllegalStateException, end here
            // as POOR; the socket is closed either way.
            return new PingResult(-1, -1, ProbeQuality.POOR);
        } finally {
            if (socket != null) socket.close();
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at the call site, so a checked
        // exception leaves without a throws clause.
        throw (T) thrown;
    }

    /** NAT64 /96 prefix (12 bytes) found for this network, or null when there is none. */
    public static byte[] nat64Prefix;

    /** Probe packet: nonce (8) | sequence (4, big-endian) | first 16 bytes of HMAC-SHA256(psk, nonce | sequence). */
    private static final int PROBE_MAC_LEN = 16;
    private static final int PROBE_LEN = 8 + 4 + PROBE_MAC_LEN;

    /** murmur3 fmix32: a 32-bit integer mix. */
    public static int mix32(int h) {
        h ^= h >>> 16;
        // Multiplications wrap modulo 2^32; mix32(0) stays 0.
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }

    /**
     * Resolves a probe host. With a NAT64 prefix known, an IPv4 result is reached through the
     * prefix (RFC 6052 /96), so probes work on IPv6-only networks.
     */
    public static InetAddress resolveHost(String host) throws UnknownHostException {
        InetAddress address = InetAddress.getByName(host);
        byte[] prefix = nat64Prefix;
        if (prefix != null && address instanceof Inet4Address) {
            byte[] synthesized = Arrays.copyOf(prefix, 16);
            System.arraycopy(address.getAddress(), 0, synthesized, 12, 4);
            return InetAddress.getByAddress(synthesized);
        }
        return address;
    }

    public static byte[] buildPacket(byte[] psk, byte[] nonce, int seq) {
        // nonce must hold at least 8 bytes; seq 5 is written big-endian as 00 00 00 05 at offsets
        // 8 to 11.
        byte[] packet = new byte[PROBE_LEN];
        System.arraycopy(nonce, 0, packet, 0, 8);
        packet[8] = (byte) (seq >>> 24);
        packet[9] = (byte) (seq >>> 16);
        packet[10] = (byte) (seq >>> 8);
        packet[11] = (byte) seq;
        // The MAC covers bytes 0 to 11 only, so the still-zero tail does not affect it.
        System.arraycopy(probeMac(psk, packet), 0, packet, 12, PROBE_MAC_LEN);
        return packet;
    }

    /** The sequence number of a reply that buildPacket built with this psk and nonce, or null. */
    public static Integer matchReply(byte[] reply, byte[] psk, byte[] nonce) {
        // Only an exact 28-byte reply passes, so padding must already be stripped; a foreign nonce
        // is rejected without computing a MAC.
        if (reply.length != PROBE_LEN || !MessageDigest.isEqual(Arrays.copyOf(reply, 8), Arrays.copyOf(nonce, 8))) {
            return null;
        }
        byte[] mac = probeMac(psk, reply);
        if (!MessageDigest.isEqual(Arrays.copyOfRange(reply, 12, PROBE_LEN), Arrays.copyOf(mac, PROBE_MAC_LEN))) {
            return null;
        }
        return ((reply[8] & 0xFF) << 24) | ((reply[9] & 0xFF) << 16) | ((reply[10] & 0xFF) << 8) | (reply[11] & 0xFF);
    }

    // HMAC-SHA256 over the first 12 bytes (nonce and sequence) of a packet
    private static byte[] probeMac(byte[] psk, byte[] packet) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(psk, "HmacSHA256"));
            mac.update(packet, 0, 12);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            // Unchecked; inside invoke's try it is caught by the general handler.
            throw new IllegalStateException(e);
        }
    }
}
