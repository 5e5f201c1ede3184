package x2;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** Kotlin Charsets. */
public final class a_2 {
    public static final Charset a = Charsets.UTF_8;
    public static final Charset b = Charsets.US_ASCII;
}
