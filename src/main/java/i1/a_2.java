package i1;

/** Material R.styleable. */
public final class a_2 {
    public static final int[] r = com.google.android.material.R.styleable.MaterialTextAppearance;
}
