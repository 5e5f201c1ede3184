package q2;

/** Kotlin Function1. */
public interface l_2 {
    Object d(Object obj);
}
