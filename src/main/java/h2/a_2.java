package h2;

import java.lang.ref.WeakReference;

/** Lambda over a captured value; kind 3: "this reference points at the captured listener". */
public final class a_2 extends r2.h_2 implements q2.l_2 {
    public final int kind;
    public final Object captured;

    public a_2(int kind, Object captured) {
        super(1);
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object d(Object obj) {
        WeakReference ref = (WeakReference) obj;
        return Boolean.valueOf(ref.get() == this.captured);
    }
}
