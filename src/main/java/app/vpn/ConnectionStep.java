package app.vpn;

/**
 * One step of a connection attempt, posted to the main handler or run on its own thread. Kinds: 0
 * the engine refused the config (no retry can help), 1 the engine's connect failed (a drop, so
 * the state machine decides on a retry), 2 verifies the tunnel while GETTING_READY (on a thread;
 * it posts 3 with the public IP, or 4 with the failure), 5 the delayed retry, 6 the network is
 * back.
 */
public final class ConnectionStep implements Runnable {

    public final int kind;
    public final String value;

    public ConnectionStep(int kind) {
        this(kind, null);
    }

    public ConnectionStep(int kind, String value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AppLog.log("VPN engine refused the profile");
                Telemetry.reportFailure("INIT_FAILED", "init", ConnectionController.profileToJson(VpnProfile.current), ConnectionController.connectElapsedMillis());
                ConnectionController.setState(ConnectionState.DISCONNECTED, "INIT_FAILED");
                return;
            case 1:
                AppLog.log("VPN engine could not connect");
                // Stands for the DISCONNECTED event the engine could not send.
                ConnectionController.instance.onStatusChanged("DISCONNECTED", "CONNECT_FAILED");
                return;
            case 2:
                try {
                    String ip = (String) ApiClient.requestWithFailover("/geo", ServiceQuery.geoLookup);
                    ConnectionController.mainHandler.post(new ConnectionStep(3, ip));
                } catch (Exception e) {
                    ConnectionController.mainHandler.post(new ConnectionStep(4, String.valueOf(e.getMessage())));
                }
                return;
            case 3:
                // A result that arrives after the state moved on is dropped.
                if (ConnectionController.state != ConnectionState.GETTING_READY) {
                    return;
                }
                VpnProfile profile = VpnProfile.current;
                String country = profile != null && profile.country != null ? profile.country : "";
                ConnectionController.verificationStatus = "verified";
                AppLog.log("Connection verified, public IP " + ConnectionController.maskAddress(this.value));
                // Mask 2047 keeps every field except country, countryFlag and publicIp.
                synchronized (StatusManager.class) {
                    StatusManager.status = StatusInfo.copy(StatusManager.status, null, null, null, null, null, 0, null, null, 0, 0, false, country, ConnectionController.countryFlagEmoji(country), this.value, 2047);
                }
                ConnectionController.setState(ConnectionState.CONNECTED, null);
                return;
            case 4:
                if (ConnectionController.state != ConnectionState.GETTING_READY) {
                    return;
                }
                AppLog.log("Connection verification failed: " + this.value);
                ConnectionController.disconnectWithReason("VERIFY_FAILED");
                return;
            case 5:
                ConnectionController.connectVpn();
                return;
            default:
                boolean wasAvailable = ConnectionController.networkAvailable;
                ConnectionController.networkAvailable = true;
                if (!wasAvailable) {
                    AppLog.log("Network available");
                }
                // A connection waiting for the network resumes; any other state is left alone.
                if (ConnectionController.waitingForNetwork && ConnectionController.state == ConnectionState.CONNECTING) {
                    ConnectionController.waitingForNetwork = false;
                    StatusManager.setStatus(ConnectionState.CONNECTING, null, null, null, 14);
                    ConnectionController.connectVpn();
                }
                return;
        }
    }
}
