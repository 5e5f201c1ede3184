package q2;

/** Kotlin Function0. */
public interface a_2 {
    Object a();
}
