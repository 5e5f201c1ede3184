package app.vpn;

/**
 * How well a server can be reached, as the directory's "access" code says. The server list's
 * meter keys on the ordinal: UNKNOWN shows no bars, NONE marks the row unreachable, and the last
 * three show one, two and three bars.
 */
public enum AccessLevel {
    UNKNOWN(0),
    NONE(1),
    LOW(2),
    MEDIUM(3),
    HIGH(4);

    public final int code;

    AccessLevel(int code) {
        this.code = code;
    }
}
