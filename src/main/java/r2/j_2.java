package r2;

import java.io.Serializable;

/** kotlin.jvm.internal.Ref.ObjectRef: a holds the element. */
public final class j_2 implements Serializable {
    public Object a;
}
