package app.vpn;

/**
 * Outcome of one server probe. -1 means unknown for the round trip and the throughput.
 */
public final class PingResult {
    public final int rttMs;
    public final int kbps;
    public final ProbeQuality quality;

    public PingResult(int rttMs, int kbps, ProbeQuality quality) {
        this.rttMs = rttMs;
        this.kbps = kbps;
        this.quality = quality;
    }

    @Override
    public final String toString() {
        return "PingResult(rttMs=" + this.rttMs + ", kbps=" + this.kbps + ", quality=" + this.quality + ")";
    }
}
