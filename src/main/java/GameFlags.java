public final class GameFlags {
    // text margins of the stage picker
    public static int offsetX = 4;

    public static int offsetY = 2;

    // set when a new row is launched, so that its first block falls at once
    public static boolean normalizeFalls;
}
