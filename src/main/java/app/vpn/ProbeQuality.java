package app.vpn;

/**
 * GOOD when at least one probe reply matched, POOR when none did.
 */
public enum ProbeQuality {
    GOOD,
    POOR
}
