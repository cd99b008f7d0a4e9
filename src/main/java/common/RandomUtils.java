/*
 * Draws a random int from from, inclusive, to to, exclusive, so to must exceed from.
 */
package common;

import java.util.Random;

public class RandomUtils {

    private static final Random RANDOM = new Random();

    public static int nextInt(int from, int to) {
        return from + RANDOM.nextInt(to - from);
    }
}
