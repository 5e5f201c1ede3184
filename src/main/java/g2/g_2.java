package g2;

/** kotlin.Unit. */
public final class g_2 {
    public static final g_2 a = new g_2();

    private g_2() {
    }

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
