package h2;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin EmptyList. */
public final class n_2 {
    public static final List a = CollectionsKt.emptyList();
}
