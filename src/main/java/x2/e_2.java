package x2;

import kotlin.text.StringsKt;

/** Kotlin StringsKt number conversions. */
public final class e_2 {
    public static Integer y1(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
