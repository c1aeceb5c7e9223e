/*
 * Rearranges int arrays in place: it swaps two entries, reverses a range or moves a block of
 * entries to another position.
 */
package de.cm.osm2po.misc;

/**
 * In-place operations on int arrays.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Swaps two entries.
     *
     * @param a the array
     * @param i index of the first entry
     * @param j index of the second entry
     */
    public static void intArraySwap(int[] a, int i, int j) {
        int swap = a[i];
        a[i] = a[j];
        a[j] = swap;
    }

    /**
     * Reverses the entries from index from to index to, both inclusive.
     *
     * @param a    the array
     * @param from first index of the range
     * @param to   last index of the range
     */
    public static void intArrayReverse(int[] a, int from, int to) {
        while (from < to) {
            // The indices meet in the middle, so an odd-length range leaves its centre entry in
            // place, and from >= to changes nothing.
            intArraySwap(a, from++, to--);
        }
    }

    /**
     * Moves the n entries starting at index from, so that they start at index to. The entries
     * between both positions shift over to fill the gap, so intArrayMove(a, to, from, n) undoes
     * the move, e.g. moving 1 entry from 1 to 3 turns {0, 1, 2, 3, 4} into {0, 2, 3, 1, 4}.
     *
     * @param a    the array
     * @param from first index of the entries to move
     * @param to   first index of the entries after the move
     * @param n    number of entries to move
     */
    public static void intArrayMove(int[] a, int from, int to, int n) {
        // The block is set aside first because the shift overwrites its old place;
        // System.arraycopy handles the overlapping shift as if it went through a copy.
        int[] moved = new int[n];
        System.arraycopy(a, from, moved, 0, n);
        if (from < to) {
            // For example, moving 1 entry from 1 to 3 in {0, 1, 2, 3, 4} sets moved = {1}, the
            // shift gives {0, 2, 3, 3, 4} and the write-back gives {0, 2, 3, 1, 4}. to + n must
            // not pass the array's end.
            System.arraycopy(a, from + n, a, from, to - from);
        } else {
            System.arraycopy(a, to, a, to + n, from - to);
        }
        System.arraycopy(moved, 0, a, to, n);
    }
}
