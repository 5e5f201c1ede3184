/*
 * Predicate over weak references: invoke casts its argument to WeakReference and yields
 * Boolean.TRUE exactly when the referent is the captured object by identity, so a cleared
 * reference matches only a null capture.
 */
package app.vpn;

import java.lang.ref.WeakReference;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Matches the weak references that point at the captured listener. */
public final class SameListenerFilter extends Lambda implements Function1 {
    public final Object captured;

    public SameListenerFilter(Object captured) {
        super(1);
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object obj) {
        WeakReference ref = (WeakReference) obj;
        return Boolean.valueOf(ref.get() == this.captured);
    }
}
