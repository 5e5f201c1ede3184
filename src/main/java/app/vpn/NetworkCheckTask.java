/*
 * Runnable, run on ConnectionController.mainHandler, that decides whether connectivity has really
 * gone. Kind 0 only schedules a kind-1 instance 500 ms later, so the check sees the state after
 * the delay rather than at the loss callback. Any other kind inspects the active network. On a
 * change from available to unavailable it clears ConnectionController.networkAvailable, and it
 * marks a connection attempt in progress as waiting for network.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkCheckTask implements Runnable {

    public final int kind;
    public final ConnectivityManager connectivity;

    public NetworkCheckTask(ConnectivityManager connectivity, int kind) {
        this.kind = kind;
        this.connectivity = connectivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Network lost: re-check after a short delay
                ConnectivityManager cm = this.connectivity;
                ConnectionController.mainHandler.postDelayed(new NetworkCheckTask(cm, 1), 500);
                return;

            default:
                // Check network state
                cm = this.connectivity;

                android.net.Network activeNetwork = cm.getActiveNetwork();
                NetworkCapabilities caps = activeNetwork != null ? cm.getNetworkCapabilities(activeNetwork) : null;

                // These are Android's NET_CAPABILITY_INTERNET and TRANSPORT_VPN; a null network or
                // null capabilities counts as neither.
                boolean hasInternet = caps != null && caps.hasCapability(12);
                boolean isVpnTransport = caps != null && caps.hasTransport(4);

                // An active VPN network is treated like no network, even when it reports internet
                // capability.
                if (hasInternet && !isVpnTransport) {
                    return; // Internet is available
                }

                // No non-VPN network with internet capability
                boolean wasAvailable = ConnectionController.networkAvailable;
                ConnectionController.networkAvailable = false;

                // Only the available-to-unavailable edge logs and updates status; later checks
                // while already unavailable change nothing more.
                if (wasAvailable) {
                    AppLog.log("Network lost");
                    if (ConnectionController.state == ConnectionState.CONNECTING) {
                        ConnectionController.waitingForNetwork = true;
                        StatusManager.setStatus(ConnectionState.CONNECTING, null, null, "WAITING_NETWORK", 6);
                    }
                }
                return;
        }
    }
}
