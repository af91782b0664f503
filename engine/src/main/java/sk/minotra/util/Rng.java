/*
 * Returns random integers below a bound from one shared Random: randomSigned keeps the sign of the
 * remainder and randomInt takes its absolute value.
 */
package sk.minotra.util;

import java.util.Random;

public final class Rng {
    private static Random random = new Random();

    public static final int randomSigned(int n) {
        if (n == 0) {
            return 0;
        }
        return random.nextInt() % n;
    }

    public static final int randomInt(int n) {
        if (n == 1) {
            return 0;
        }
        return Math.abs(random.nextInt() % n);
    }
}
