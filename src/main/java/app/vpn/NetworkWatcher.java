/*
 * Connectivity callback that does no work itself but posts to ConnectionController.mainHandler. It
 * posts a ConnectionStep when a network appears and a kind-0 NetworkCheckTask, which re-checks
 * after 500 ms, when one is lost.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public static final int ID;
    public final ConnectivityManager manager;

    static {
        ID = 0;
    }

    public NetworkWatcher(ConnectivityManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onAvailable(Network network) {
        ConnectionController.mainHandler.post(new ConnectionStep(6));
    }

    @Override
    public final void onLost(Network network) {
        ConnectionController.mainHandler.post(new NetworkCheckTask(this.manager, 0));
    }
}
