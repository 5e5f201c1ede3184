package app.vpn;

/**
 * The API refused the credentials or the token (HTTP 401 or 403).
 */
public final class ProbeException extends VpnException {
    public ProbeException(String message) {
        super(message);
    }
}
