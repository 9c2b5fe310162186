public final class Screen {
    // size of the full-screen Clock canvas, set by Clock
    public static int width;

    public static int height;
}
