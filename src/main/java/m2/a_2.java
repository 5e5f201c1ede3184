package m2;

import java.util.AbstractList;
import java.util.List;

/** kotlin.enums.EnumEntries: the constants of an enum in declaration order. */
public final class a_2<E extends Enum<E>> extends AbstractList<E> {
    public final List<E> entries;

    public a_2(List<E> entries) {
        this.entries = entries;
    }

    @Override
    public E get(int index) {
        return this.entries.get(index);
    }

    @Override
    public int size() {
        return this.entries.size();
    }
}
