package r2;

import kotlin.jvm.internal.Lambda;

/** kotlin.jvm.internal.Lambda: base of the lambda classes, constructed with their arity. */
public abstract class h_2 extends Lambda<Object> {
    public h_2(int arity) {
        super(arity);
    }
}
