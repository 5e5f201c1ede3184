package q2;

/** Kotlin Function2. */
public interface p_2 {
    Object b(Object obj, Object obj2);
}
