package h2;

import java.util.Map;

import kotlin.collections.MapsKt;

/** Kotlin EmptyMap. */
public final class o_2 {
    public static final Map a = MapsKt.emptyMap();
}
