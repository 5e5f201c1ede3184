/*
 * Abstract checked base for the export, import and validation exceptions, carrying a message.
 */
package app.vpn;

public abstract class VpnException extends Exception {
    public VpnException(String message) {
        super(message);
    }
}
