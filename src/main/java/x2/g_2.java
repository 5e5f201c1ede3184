package x2;

import java.util.List;

import kotlin.text.StringsKt;

/** Kotlin StringsKt. */
public final class g_2 {
    public static boolean z1(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static boolean A1(CharSequence text, CharSequence other) {
        return StringsKt.contains(text, other, false);
    }

    public static boolean B1(String text, String suffix) {
        return StringsKt.endsWith(text, suffix, false);
    }

    public static int F1(CharSequence text, char c, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(text, c, 0, ignoreCase);
    }

    public static int G1(CharSequence text, String other, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(text, other, startIndex, ignoreCase);
    }

    public static List<String> K1(CharSequence text) {
        return StringsKt.lines(text);
    }

    public static String O1(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    public static List<String> R1(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static boolean T1(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }

    public static String X1(String text, String delimiter) {
        return StringsKt.substringAfterLast(text, delimiter, text);
    }

    public static CharSequence Z1(CharSequence text) {
        return StringsKt.trim(text);
    }
}
