/*
 * Int arrays used as lists and sets: the entries stand before the first
 * Blocks.BLOCK_EMPTY, which ends the list.
 */
public final class IntArrays {
    public static void clear(int[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] = Blocks.BLOCK_EMPTY;
        }
    }

    public static int size(int[] a) {
        int n = 0;
        // Counts up to the first BLOCK_EMPTY or the end, so a full array has size a.length.
        while (n < a.length && a[n] != Blocks.BLOCK_EMPTY) {
            n++;
        }
        return n;
    }

    public static int get(int[] a, int index) {
        return a[index];
    }

    public static void add(int[] a, int value) {
        int n = size(a);
        // When the array is full, the value is dropped without error.
        if (n < a.length) {
            a[n] = value;
        }
    }

    /**
     * Adds the value only if it is not already among the entries, so the list acts as a set.
     */
    public static void mark(int[] a, int value) {
        if (!isSet(a, value)) {
            add(a, value);
        }
    }

    public static boolean isSet(int[] a, int value) {
        for (int i = size(a) - 1; i >= 0; i--) {
            if (a[i] == value) {
                return true;
            }
        }
        return false;
    }
}
