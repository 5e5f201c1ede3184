package app.vpn;

/**
 * Connection states in the order the controller's switch on ordinal expects: 0 DISCONNECTED,
 * 1 CONNECTING, 2 GETTING_READY, 3 CONNECTED.
 */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    GETTING_READY,
    CONNECTED
}
