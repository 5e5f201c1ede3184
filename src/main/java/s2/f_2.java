package s2;

import kotlin.random.Random;

/** kotlin.random.Random.Default. */
public final class f_2 extends Random {
    public static final f_2 a = new f_2();

    @Override
    public int nextBits(int bitCount) {
        return Random.Default.nextBits(bitCount);
    }
}
