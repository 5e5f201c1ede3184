/*
 * Checked VpnException signalling a failed export; it carries only a message.
 */
package app.vpn;

public final class ExportException extends VpnException {
    public ExportException(String message) {
        super(message);
    }
}
