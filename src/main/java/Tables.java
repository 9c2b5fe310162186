/**
 * Holds shared static byte and int arrays plus a snapshot of the screen size taken when the class
 * loads. The static block seeds RandomUtil with 4 and copies Screen.width and Screen.height.
 * scaleCoord maps coordinates between sizes.
 */
public final class Tables {
    public static byte[] frameBytes;

    public static byte[] tileBytes;

    public static byte[] paletteBytes;

    public static int[] xOffsets;

    public static int[] yOffsets;

    public static byte[] flagBytes;

    public static byte[] shapeBytes;

    public static int[] spriteXs;

    public static int[] spriteYs;

    public static int[] frameIndices;

    public static int[] delays;

    static final int TILE_SIZE = 8;

    static int screenWidth;

    static int screenHeight;

    static {
        RandomUtil.seed(4);
        screenWidth = Screen.width;
        screenHeight = Screen.height;
    }

    /** Scales a value from a reference size to the current size using fixed-point math. */
    static final int scaleCoord(int val, int refSize, int curSize) {
        // Example: val 50, ref 100, cur 200 gives 3276800 / 25600 = 128, then 128 * 51200 =
        // 6553600, and >> 16 gives 100. The quotient truncates to 1/256 steps, so val 1, ref 3,
        // cur 3 gives 0. val must be below 32768 for val << 16 to fit in an int.
        return (val << 16) / (refSize << 8) * (curSize << 8) >> 16;
    }
}
