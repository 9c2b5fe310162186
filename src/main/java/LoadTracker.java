/**
 * Tracks load nesting: beginLoad increments a private depth, endLoad decrements it.
 */
public final class LoadTracker {
    private static int depth = 0;

    public static void beginLoad(String tag) {
        depth++;
    }

    public static void endLoad(String tag) {
        depth--;
    }
}
