package h2;

import java.util.Iterator;
import java.util.List;

/** Kotlin CollectionsKt: MutableList.removeAll(predicate). */
public final class k_2 {
    public static boolean y1(List list, q2.l_2 predicate) {
        boolean removed = false;
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            if ((Boolean) predicate.d(iterator.next())) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }
}
