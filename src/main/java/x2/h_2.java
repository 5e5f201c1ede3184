package x2;

import kotlin.text.StringsKt;

/** Kotlin StringsKt: a random character of the identifier alphabet. */
public final class h_2 {
    public static char a2(s2.f_2 random) {
        return StringsKt.random("abcdefghijklmnopqrstuvwxyz0123456789", random);
    }
}
