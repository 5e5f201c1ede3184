/*
 * Stand-in for the native OpenVPN 3 engine client (a JNI library that cannot be had here), with
 * only the members the app calls. It reads the `remote`, `port` and `dhcp-option DNS` lines
 * of the config it is given, greets the remote with UDP datagrams (any
 * plain UDP echo, such as stubs.UdpEcho, answers them), reports the engine's progress events to
 * its callback in order (CONNECTING, WAIT, AUTH, GET_CONFIG, ASSIGN_IP, CONNECTED), asks the host
 * to build the tunnel, then sends one keepalive a second and reports the bytes exchanged with the
 * remote until stop() is called (DISCONNECTED). No VPN protocol, no encryption, no packet
 * forwarding. decryptProfile reads the stand-in's own plain "P4EN" encoding
 * ("P4EN" + Base64 of the UTF-8 text), which the stub API server also produces.
 */
package net.milelia.android.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class OpenVPN3Client {

    public static final Companion Companion = new Companion();

    static final int HANDSHAKE_TIMEOUT_MS = 3000;
    static final int KEEPALIVE_MS = 1000;

    /** What the engine needs from its host. */
    public interface EventCallback {
        /** One progress event; info is never null. */
        void onEvent(String name, String info);

        /** Builds the tunnel interface; false when the system gives none. */
        boolean buildTunnel(String address, int prefixLength, List<String> dnsServers);

        /** Keeps the engine's own socket outside the tunnel. */
        boolean protect(DatagramSocket socket);

        /** Byte counters of the session so far. */
        void onTraffic(long bytesIn, long bytesOut);
    }

    public static final class Companion {
        /** The int arguments are ignored by the stand-in's encoding. */
        public String decryptProfile(String data, int a, int b) {
            String body = data.startsWith("P4EN") ? data.substring(4) : data;
            return new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8);
        }
    }

    private EventCallback callback;
    private String remoteHost;
    private int remotePort = 1194;
    // The first client address of a server's default pool (10.8.0.0/24), which a real server pushes.
    private final String address = "10.8.0.2";
    private final int prefixLength = 24;
    private final List<String> dnsServers = new ArrayList<>();
    private String username = "";
    private volatile boolean stopped;
    private volatile DatagramSocket socket;
    private long bytesIn;
    private long bytesOut;

    public void setEventCallback(EventCallback callback) {
        this.callback = callback;
    }

    /** False when the config names no usable remote (host, and a port from 1 to 65535). */
    public boolean init(String config) {
        int port = 1194;
        String host = null;
        int remotePortGiven = -1;
        for (String raw : config.split("\n")) {
            String[] words = raw.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "remote":
                        if (host == null && words.length > 1) {
                            host = words[1];
                            remotePortGiven = words.length > 2 ? Integer.parseInt(words[2]) : -1;
                        }
                        break;
                    case "port":
                        port = Integer.parseInt(words[1]);
                        break;
                    case "dhcp-option":
                        if (words.length > 2 && words[1].equals("DNS")) {
                            dnsServers.add(words[2]);
                        }
                        break;
                }
            } catch (RuntimeException e) {
                if (words[0].equals("remote")) {
                    return false;
                }
            }
        }
        remoteHost = host;
        remotePort = remotePortGiven > 0 ? remotePortGiven : port;
        return host != null && !host.isEmpty() && remotePort > 0 && remotePort <= 65535;
    }

    public void setCredentials(String user, String pass) {
        this.username = user;
    }

    /** Runs the session; 0 once stopped, non-zero when the remote or the tunnel failed. */
    public int connect() {
        EventCallback cb = callback;
        cb.onEvent("CONNECTING", "");
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            if (stopped) {
                throw new IOException("stopped");
            }
            cb.protect(s);
            cb.onEvent("WAIT", remoteHost + ":" + remotePort);
            s.connect(InetAddress.getByName(remoteHost), remotePort);
            s.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            exchange(s, "HELLO");
            cb.onEvent("AUTH", "");
            exchange(s, "AUTH " + username);
            cb.onEvent("GET_CONFIG", "");
            exchange(s, "PULL");
            cb.onEvent("ASSIGN_IP", address);
            if (!cb.buildTunnel(address, prefixLength, dnsServers)) {
                return 2;
            }
            cb.onEvent("CONNECTED", "");
            cb.onTraffic(bytesIn, bytesOut);
            s.setSoTimeout(KEEPALIVE_MS);
            while (!stopped) {
                try {
                    exchange(s, "PING");
                    Thread.sleep(KEEPALIVE_MS);
                } catch (SocketTimeoutException lost) {
                    // A lost keepalive is not fatal over UDP.
                }
                cb.onTraffic(bytesIn, bytesOut);
            }
        } catch (IOException | InterruptedException e) {
            if (!stopped) {
                return 1;
            }
        } finally {
            socket = null;
        }
        cb.onEvent("DISCONNECTED", "");
        return 0;
    }

    public void stop() {
        stopped = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private void exchange(DatagramSocket s, String text) throws IOException {
        byte[] out = ("P4PN " + text).getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(out, out.length));
        bytesOut += out.length;
        DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
        s.receive(reply);
        bytesIn += reply.getLength();
    }
}
