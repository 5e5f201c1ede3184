package app.ui.handlers;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

/**
 * Runs the {@code delegate} comparator first and, on a tie, falls back to:
 *  * 0 - the label comparator stored in {@code extra}.
 *  * 1 - the Long values stored in {@code extra}, a map keyed by package name;
 * larger values come first and missing ones count as 0.
 */
public final class AppComparator implements Comparator {
    /**
     * Any kind other than 0 uses the map branch.
     */
    public final int kind;
    public final Comparator delegate;
    public final Object extra;

    public AppComparator(Comparator comparator, Object extra, int kind) {
        this.kind = kind;
        this.delegate = comparator;
        this.extra = extra;
    }

    @Override
    public final int compare(Object first, Object second) {
        int kind = this.kind;
        Object extra = this.extra;
        Comparator delegate = this.delegate;
        switch (kind) {
            case 0: {
                int result = delegate.compare(first, second);
                // For kind 0, extra must be a Comparator, and both arguments must be AppItem
                // instances.
                return result == 0 ? ((Comparator) extra).compare(((AppItem) first).label, ((AppItem) second).label) : result;
            }
            default: {
                int result = delegate.compare(first, second);
                if (result == 0) {
                    Map values = (Map) extra;
                    Long secondValue = (Long) values.get(((AppItem) second).packageName);
                    Long firstValue = (Long) values.get(((AppItem) first).packageName);
                    // Comparing second against first gives descending order. With first at 10 and
                    // second at 3, the result is negative, so first sorts earlier.
                    result = ComparisonsKt.compareValues(secondValue == null ? Long.valueOf(0L) : secondValue, firstValue == null ? Long.valueOf(0L) : firstValue);
                }
                return result;
            }
        }
    }
}
