package h2;

import java.lang.ref.WeakReference;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Lambda over a captured value; kind 3: "this reference points at the captured listener". */
public final class a_2 extends Lambda implements Function1 {
    public final int kind;
    public final Object captured;

    public a_2(int kind, Object captured) {
        super(1);
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object obj) {
        WeakReference ref = (WeakReference) obj;
        return Boolean.valueOf(ref.get() == this.captured);
    }
}
