/*
 * Callback receiving each new StatusInfo snapshot from StatusManager.
 */
package app.vpn;

public interface StatusListener {
    void onStatusChanged(StatusInfo statusInfo);
}
