package app.vpn;

import java.util.concurrent.ConcurrentHashMap;

import app.ui.handlers.SplitTunnelLambda;

/**
 * Runs one server probe on a pool thread, stores its PingResult under key and hands it to the
 * callback.
 */
public final class ProbeTask implements Runnable {
    public final q2.a_2 probe;
    public final ConcurrentHashMap results;
    public final String key;
    public final SplitTunnelLambda onResult;

    public ProbeTask(q2.a_2 probe, ConcurrentHashMap results, String key, SplitTunnelLambda onResult) {
        this.probe = probe;
        this.results = results;
        this.key = key;
        this.onResult = onResult;
    }

    @Override
    public final void run() {
        PingResult result = (PingResult) this.probe.a();
        this.results.put(this.key, result);
        this.onResult.b(this.key, result);
    }
}
