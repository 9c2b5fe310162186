/*
 * Shares one java.util.Random, which seed() resets so a run of numbers can be repeated.
 */
import java.util.Random;

public final class RandomUtil {
    private static Random random = new Random();

    public static void seed(int seed) {
        random.setSeed(seed);
    }

    public static int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
