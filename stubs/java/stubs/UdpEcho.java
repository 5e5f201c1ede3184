// Stand-in for the UDP probe responder on a VPN server's probe port (details in the class comment).
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * STAND-IN for the probe responder on a VPN server's probe port: a plain UDP echo on 127.0.0.1
 * that sends every datagram back to its sender unchanged, as the client's ServerProbe expects.
 */
public final class UdpEcho {
    private final DatagramSocket socket;

    private UdpEcho(DatagramSocket socket) {
        this.socket = socket;
    }

    /** Starts on 127.0.0.1:port; 0 picks a free port. */
    public static UdpEcho start(int port) throws SocketException {
        UdpEcho echo = new UdpEcho(new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        Thread thread = new Thread(echo::serve, "udp-echo-" + echo.port());
        thread.setDaemon(true);
        thread.start();
        return echo;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[65535];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            }
        } catch (IOException e) {
            // The socket was closed by stop().
        }
    }
}
