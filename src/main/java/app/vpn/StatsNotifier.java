/*
 * Runnable carrying one snapshot of received and sent byte totals. When run, it passes them to
 * each still-live listener in StatusManager.pendingListeners, but only while the published status
 * is CONNECTED.
 */
package app.vpn;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import net.milelia.android.ui.MainActivity;

public final class StatsNotifier implements Runnable {

    public final long rxBytes;
    public final long txBytes;

    public StatsNotifier(long rxBytes, long txBytes, long rxKbps, long txKbps) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    @Override
    public final void run() {
        long rx = this.rxBytes;
        long tx = this.txBytes;
        ArrayList<WeakReference<StateListener>> snapshot = StatusManager.pendingListeners;
        // Holds the list's monitor while iterating, which excludes other code that synchronizes on
        // the same list.
        synchronized (snapshot) {
            Iterator<WeakReference<StateListener>> it = snapshot.iterator();
            while (it.hasNext()) {
                WeakReference<StateListener> ref = it.next();
                StateListener listener = ref.get();
                // Listeners that have been garbage-collected leave cleared references, which are
                // skipped.
                if (listener != null) {
                    // Every live listener is cast to MainActivity, so any other listener type
                    // would throw ClassCastException here.
                    MainActivity activity = (MainActivity) listener;
                    if (StatusManager.status.status == ConnectionState.CONNECTED) {
                        activity.updateTrafficStats(rx, tx);
                    }
                }
            }
        }
    }
}
