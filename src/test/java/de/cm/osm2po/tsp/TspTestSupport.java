/*
 * Supplies fixed and seeded matrices, a brute-force optimum, a check that a tour is a valid
 * reordering costing no more, and a Log that records lines instead of printing them. All the tour
 * tests share these helpers.
 */
package de.cm.osm2po.tsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.logging.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Matrices and checks shared by the tour tests.
 */
final class TspTestSupport {

    static final long OO = TspUtils.INFINITY;

    /**
     * Symmetric, but 2 -> 4 at 99 costs more than 2 -> 0 -> 4 at 71, so the triangle inequality
     * fails.
     */
    static final long[][] SYM = {
        {0, 25, 47, 54, 24, 38},
        {25, 0, 53, 73, 44, 22},
        {47, 53, 0, 72, 99, 99},
        {54, 73, 72, 0, 35, 40},
        {24, 44, 99, 35, 0, 55},
        {38, 22, 99, 40, 55, 0}};

    /**
     * Neither symmetric nor bound by the triangle inequality; for example, 0 -> 1 costs 38 but 1
     * -> 0 costs 89.
     */
    static final long[][] ASYM = {
        {0, 38, 43, 14, 56, 38},
        {89, 0, 47, 82, 12, 16},
        {69, 66, 0, 50, 24, 98},
        {63, 67, 72, 0, 14, 86},
        {33, 25, 19, 70, 0, 54},
        {65, 60, 17, 97, 37, 0}};

    /** Stations on a line, station i at position i. */
    static final long[][] LINE = lineMatrix(6);

    private TspTestSupport() {
    }

    /**
     * Symmetric and keeps the triangle inequality, so a tour from 0 to n - 1 visiting the stations
     * in order costs n - 1, the least possible.
     */
    static long[][] lineMatrix(int n) {
        long[][] mx = new long[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                mx[i][j] = Math.abs(i - j);
            }
        }
        return mx;
    }

    /**
     * Seeded, so each seed always gives the same matrix; off-diagonal costs run from 10 to 99 and
     * are never infinite.
     */
    static long[][] randomMatrix(int n, long seed) {
        java.util.Random rnd = new java.util.Random(seed);
        long[][] mx = new long[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                mx[i][j] = i == j ? 0 : 10 + rnd.nextInt(90);
            }
        }
        return mx;
    }

    /** The cheapest cost over all orders of the tour's inner entries. */
    static long bruteForceCost(long[][] mx, int[] tour) {
        // Works on a copy so the caller's tour keeps its order. Only the inner positions 1 to
        // length - 2 move, so a seven-entry ring gives 5! = 120 orders.
        return bruteForce(mx, Arrays.copyOf(tour, tour.length), 1);
    }

    private static long bruteForce(long[][] mx, int[] t, int k) {
        // Once no inner position is left to choose, the current order is priced; tours of two
        // entries or fewer return their own cost.
        if (k >= t.length - 1) {
            return TspUtils.calcTourCosts(t, mx);
        }
        long min = Long.MAX_VALUE;
        for (int i = k; i < t.length - 1; i++) {
            // Swap a candidate into position k, recurse, then swap back so the next candidate sees
            // the array unchanged.
            swap(t, i, k);
            min = Math.min(min, bruteForce(mx, t, k + 1));
            swap(t, i, k);
        }
        return min;
    }

    private static void swap(int[] t, int i, int j) {
        int c = t[i];
        t[i] = t[j];
        t[j] = c;
    }

    /** The tour keeps the given tour's ends, holds the same entries and costs no more. */
    static void assertNoWorse(long[][] mx, int[] given, int[] tour) {
        // The ends must stay in place, the sorted copies must match so no entry is lost or added,
        // and the cost must not rise.
        assertEquals(given[0], tour[0]);
        assertEquals(given[given.length - 1], tour[tour.length - 1]);
        int[] a = Arrays.copyOf(given, given.length);
        int[] b = Arrays.copyOf(tour, tour.length);
        Arrays.sort(a);
        Arrays.sort(b);
        assertArrayEquals(a, b);
        assertTrue(TspUtils.calcTourCosts(tour, mx) <= TspUtils.calcTourCosts(given, mx));
    }

    /** A log that keeps its lines. */
    static final class RecordingLog extends Log {

        /**
         * Lines carry the same level prefix that Log prints; warn is not overridden, so warnings
         * still go to standard output.
         */
        final List<String> lines = new ArrayList<>();

        @Override
        public void progress(String message) {
            lines.add("PROGRESS " + message);
        }

        @Override
        public void info(String message) {
            lines.add("INFO " + message);
        }

        @Override
        public void note(String message) {
            lines.add("NOTE " + message);
        }
    }
}
