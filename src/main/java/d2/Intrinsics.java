package d2;

/** Second name of l_2: its static Intrinsics calls reach l_2. */
public abstract class Intrinsics extends l_2 {
}
