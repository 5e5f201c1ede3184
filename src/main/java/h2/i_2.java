package h2;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArraysKt;

/** Kotlin CollectionsKt / ArraysKt / MapsKt. */
public final class i_2 {
    public static int q1(Iterable items, int defaultSize) {
        return items instanceof Collection ? ((Collection) items).size() : defaultSize;
    }

    public static Map t1(g2.b_2... pairs) {
        Map map = new LinkedHashMap(pairs.length);
        for (g2.b_2 pair : pairs) {
            map.put(pair.a, pair.b);
        }
        return map;
    }

    public static byte[] u1(byte[] first, byte[] second) {
        return ArraysKt.plus(first, second);
    }

    public static <T> List<T> p1(T[] array) {
        return Arrays.asList(array);
    }

    /** Lower-case hex text of the bytes. */
    public static String s1(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
