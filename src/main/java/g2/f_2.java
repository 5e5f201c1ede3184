package g2;

/** kotlin.NoWhenBranchMatchedException. */
public final class f_2 extends RuntimeException {
    public f_2() {
        super();
    }
}
