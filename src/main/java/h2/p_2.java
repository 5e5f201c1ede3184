package h2;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/** Kotlin EmptySet. */
public final class p_2 extends AbstractSet<String> implements Serializable {
    public static final p_2 a = new p_2();

    @Override
    public Iterator<String> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }
}
