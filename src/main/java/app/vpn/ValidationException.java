/*
 * Checked VpnException for rejected input; the two-argument constructor discards flags.
 */
package app.vpn;

public final class ValidationException extends VpnException {
    public ValidationException(String msg) {
        super(msg);
    }

    public ValidationException(String msg, int flags) {
        super(msg);
    }
}
