package h2;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin CollectionsKt. */
public final class l_2 {
    public static String C1(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, q2.l_2 transform, int mask) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix != null ? prefix : "");
        int count = 0;
        for (Object item : items) {
            if (count++ > 0) sb.append(separator);
            sb.append(String.valueOf(transform != null ? transform.d(item) : item));
        }
        sb.append(postfix != null ? postfix : "");
        return sb.toString();
    }

    public static <T> T A1(List<? extends T> list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static <T> List<T> G1(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }

    public static <T> List<T> z1(Iterable<? extends T> items) {
        return CollectionsKt.distinct(items);
    }
}
