/*
 * Checked VpnException signalling a failed import; it carries only a message.
 */
package app.vpn;

public final class ImportException extends VpnException {
    public ImportException(String message) {
        super(message);
    }
}
