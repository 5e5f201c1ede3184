/*
 * Keeps the process-wide StatusInfo and its listener list. setStatus and updateTraffic derive each
 * new snapshot with StatusInfo.copy and hand further work to a Handler bound to the main Looper.
 * addListener and removeListener guard the list by locking on the list itself, a lock separate
 * from the class lock the writers take.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.tasks.TaskRunner;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Process-wide connection status. Status is volatile, so readers always see a complete, current
 * snapshot without locking; writers copy and replace it under the class lock, so no update is lost.
 * Listeners are held weakly.
 */
public final class StatusManager {
    public static volatile StatusInfo status;
    public static final ArrayList<WeakReference<StatusListener>> listeners = new ArrayList<>();
    public static final ArrayList<WeakReference<StateListener>> pendingListeners = new ArrayList<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Totals from the previous updateTraffic call; starting at 0 makes the first delta equal the
     * first total.
     */
    public static long lastBytesIn = 0;
    public static long lastBytesOut = 0;

    static {
        ConnectionState state = ConnectionState.DISCONNECTED;
        status = new StatusInfo();
    }

    public static void addListener(StatusListener statusListener) {
        Intrinsics.checkNotNullParameter(statusListener, "listener");
        synchronized (listeners) {
            // Cleared references are pruned on each add through ServiceQuery.isClearedRefFilter,
            // so dead entries do not pile up.
            CollectionsKt.removeAll(listeners, ServiceQuery.isClearedRefFilter);
            listeners.add(new WeakReference<>(statusListener));
        }
        // The new listener is called at once with the current snapshot, on the caller's thread and
        // outside the list lock.
        statusListener.onStatusChanged(status);
    }

    public static void removeListener(StatusListener statusListener) {
        Intrinsics.checkNotNullParameter(statusListener, "listener");
        synchronized (listeners) {
            CollectionsKt.removeAll(listeners, new SameListenerFilter(statusListener));
        }
    }

    // Bits 2, 4 and 8 of defaultsMask replace message, errorMessage and retryInfo with "".
    public static synchronized void setStatus(ConnectionState connectionState, String message, String errorMessage, String retryInfo, int defaultsMask) {
        String message2;
        String errorMessage2;
        String retryInfo2;
        if ((defaultsMask & 2) != 0) {
            message2 = "";
        } else {
            message2 = message;
        }
        if ((defaultsMask & 4) != 0) {
            errorMessage2 = "";
        } else {
            errorMessage2 = errorMessage;
        }
        if ((defaultsMask & 8) != 0) {
            retryInfo2 = "";
        } else {
            retryInfo2 = retryInfo;
        }
        Intrinsics.checkNotNullParameter(message2, "message");
        Intrinsics.checkNotNullParameter(errorMessage2, "errorMessage");
        Intrinsics.checkNotNullParameter(retryInfo2, "retryInfo");
        // Mask 16368 sets bits 16 through 8192, so only status and the three message fields
        // change; every other field, e.g. serverName or bytesIn, is kept from the current
        // snapshot.
        status = StatusInfo.copy(status, connectionState, message2, errorMessage2, retryInfo2, null, 0, null, null, 0, 0, false, null, null, null, 16368);
        notifyListeners();
    }

    public static synchronized void updateTraffic(long bytesIn, long bytesOut) {
        // Deltas are taken against the previous call; if a counter falls, e.g. from 500 to 100,
        // the delta is -400.
        long deltaIn = bytesIn - lastBytesIn;
        long deltaOut = bytesOut - lastBytesOut;
        lastBytesIn = bytesIn;
        lastBytesOut = bytesOut;
        // Mask 15615 is every bit from 1 to 8192 except 256 and 512, so only bytesIn and bytesOut
        // are replaced.
        status = StatusInfo.copy(status, null, null, null, null, null, 0, null, null, bytesIn, bytesOut, false, null, null, null, 15615);
        mainHandler.post(new StatsNotifier(bytesIn, bytesOut, deltaIn, deltaOut));
    }

    public static void notifyListeners() {
        // status is read once, so the posted task carries a single snapshot even if another thread
        // replaces status before the task runs.
        StatusInfo snapshot = status;
        mainHandler.post(new TaskRunner(15, snapshot));
    }
}
