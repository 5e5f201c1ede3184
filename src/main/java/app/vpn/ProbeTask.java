package app.vpn;

import java.util.concurrent.ConcurrentHashMap;

import app.ui.handlers.SplitTunnelLambda;
import kotlin.jvm.functions.Function0;

/**
 * Runs one server probe on a pool thread, stores its PingResult under key and hands it to the
 * callback.
 */
public final class ProbeTask implements Runnable {
    public final Function0 probe;
    public final ConcurrentHashMap results;
    public final String key;
    public final SplitTunnelLambda onResult;

    public ProbeTask(Function0 probe, ConcurrentHashMap results, String key, SplitTunnelLambda onResult) {
        this.probe = probe;
        this.results = results;
        this.key = key;
        this.onResult = onResult;
    }

    @Override
    public final void run() {
        PingResult result = (PingResult) this.probe.invoke();
        this.results.put(this.key, result);
        this.onResult.invoke(this.key, result);
    }
}
