package de.cm.osm2po.tsp;

import de.cm.osm2po.misc.ArrayUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

/**
 * Common Utility methods for the TSP realization.
 */
public class TspUtils {

    private TspUtils() {}

    /**
     * One instance serves every ProgressEvent.toString. SimpleDateFormat is not synchronized, so
     * formatting from several threads at once needs outside locking.
     */
    public static final DateFormat DF = new SimpleDateFormat("yyMMdd-HH:mm:ss");

    /**
     * Number of bits available for finite costs.
     */
    public static final int FINITY_BITS = 54;

    /**
     * 2^54
     */
    public static final long INFINITY = 0x40000000000000L;

    /**
     * The largest longVal under 2^54
     */
    public static final long FINITY = 0x3FFFFFFFFFFFFFL;

    /**
     * isInfinite: longVal is infinite, if it is negative or greater-equal than
     * infinity.
     *
     * @param longVal the value to check
     * @return true, if the value is infinite
     */
    static public final boolean isInfinite(final long longVal) {
        return longVal < 0 || longVal >= INFINITY;
    }

    static public interface ProgressEventConsumer extends Consumer<ProgressEvent> {
    }

    /**
     * Row indices of the result of calcInOutMins12.
     */
    public static final int MINOUT1 = 0;
    public static final int MINOUT2 = 1;
    public static final int MININ1 = 2;
    public static final int MININ2 = 3;


    /**
     * A lightweight and deterministic linear congruential generator using the
     * constants of java.util.Random. Supports only the nextInt() method.
     */
    public final static class Random {

        private static final long multiplier = 0x5DEECE66DL;
        private static final long addend = 0xBL;
        private static final long mask = (1L << 48) - 1;

        private long rnd;

        /**
         * Creates a Random instance with given seed.
         *
         * @param seed the initial seed
         */
        public Random(long seed) {
            rnd = (seed ^ multiplier) & mask;
        }

        /**
         * Returns the next random int. The value may be negative.
         *
         * @return the next random int
         */
        public final int nextInt() {
            rnd = (rnd * multiplier + addend) & mask;
            // Keeps the upper 32 of the 48 state bits, as java.util.Random.next(32) does. Together
            // with the same seed scrambling, this yields the same ints as new
            // java.util.Random(seed).nextInt().
            return (int) (rnd >>> 16);
        }

    }


    /**
     * Counts events. (carries, overflows ...)
     */
    public final static class ProgressCounter {

        private final long maxDigit;

        private long counter = 0L;
        private long[] carries = new long[1];
        private int carryIdxMax = -1;

        /**
         * With Long.MAX_VALUE as maxDigit, the counter wraps to 0 before counter++ could overflow.
         */
        public ProgressCounter() {
            this(Long.MAX_VALUE);
        }

        public ProgressCounter(long maxDigit) {
            this.maxDigit = maxDigit;
        }

        /**
         * Returns the current digit counter. (Between 0 and maxDigit)
         *
         * @return the current counter
         */
        public final long getCounter() {
            return counter;
        }

        /**
         * Returns an array representation of the counter and the carries.
         *
         * @return The digits, counter is first element.
         */
        public final long[] getDigits() {
            // Before the first wrap carryIdxMax is -1, giving a one-element array with just the
            // counter. Digits are least significant first, the reverse of toString.
            final int n = carryIdxMax + 2;
            final long[] digits = new long[n];
            digits[0] = counter;
            System.arraycopy(carries, 0, digits, 1, carryIdxMax + 1);
            return digits;
        }

        /**
         * Increase counter. Check for overflow and carry.
         *
         * @return true, if an overflow occurred. The count is reset to zero.
         */
        public final boolean inc() {
            // The counter runs 0..maxDigit inclusive, so each digit has base maxDigit + 1. With
            // maxDigit 2 and a start at 0, the third call wraps: counter becomes 0, carries[0]
            // becomes 1, and toString gives "1.0". Returns true on every wrap of the counter, not
            // only when a carry digit wraps.
            if (counter == maxDigit) {
                counter = 0;
                int i = 0, c = 1;
                // c is 1 for the first carry digit and rises again only when a digit wraps, so the
                // carry walks upward digit by digit.
                while (c-- > 0) {
                    if (i > carryIdxMax) {
                        carryIdxMax = i;
                        if (carryIdxMax == carries.length) {
                            // carryIdxMax equals the old length here, so the array doubles: 1, 2,
                            // 4 slots. New slots start at 0, which the increment below relies on.
                            carries = Arrays.copyOf(carries, carryIdxMax * 2); // expand
                        }
                    }
                    if (carries[i] == maxDigit) {
                        carries[i] = 0; // overflow
                        c++; // add carry
                    } else {
                        carries[i]++;
                    }
                    i++;
                }
                return true;
            }
            counter++;
            return false;
        }

        /**
         * Returns value of every digit.
         * @return the digits separated by dots
         */
        @Override
        public String toString() {
            String s = "";
            for (int i = carryIdxMax; i >= 0; i--) {
                // Most significant digit first, e.g. "1.0.2" for carries[1] 1, carries[0] 0 and
                // counter 2.
                s += carries[i] + ".";
            }
            return s + counter;
        }

    }

    public final static class ProgressEvent {

        public enum Event {

            PING('|'),
            PONG(':'),
            IMPROVED('O'),
            COSTREDUCED('-');

            public final char symbol;

            private Event(char symbol) {
                this.symbol = symbol;
            }

        }

        public final int[] tour;
        public final long cost;
        public final Event event;
        public final String counter;

        public ProgressEvent(int[] tour, long cost, Event event, String counter) {
            // Copied so later changes to the caller's working tour do not alter this event.
            this.tour = Arrays.copyOf(tour, tour.length);
            this.cost = cost;
            this.event = event;
            this.counter = counter;
        }

        @Override
        public String toString() {
            // A cost of 0 is left out. The timestamp is taken when toString runs, not when the
            // event was created.
            return Arrays.toString(tour) + " " + event.symbol + (cost == 0 ? "" : " [" + cost + "]") + " " + counter + " " + DF.format(new Date());
        }

    }

    /**
     * Returns a copy of given matrix
     *
     * @param mx The original matrix. Squared and not null.
     * @return The copied matrix
     */
    public static long[][] copyMatrix(long[][] mx) {
        final int n = mx.length;
        final long[][] mxc = new long[n][n];
        for (int i = 0; i < n; i++) {
            // Each row is cut or zero-padded to n, the row count, which is why the matrix must be
            // square.
            mxc[i] = Arrays.copyOf(mx[i], n);
        }
        return mxc;
    }

    /**
     * This is the most simple tour: [0, 1, 2 ... n-1] or, as ring,
     * [0, 1, 2 ... n-1, 0]
     *
     * @param mx     the distance matrix
     * @param asRing true if a ring tour is to be build. (the start node will
     *               also be the last node)
     * @return a simple initial tour
     */
    static public int[] createInitialTour(long[][] mx, boolean asRing) {
        int[] tour = createInitialRingTour(mx);
        if (!asRing) {
            // drop the last integer, which is the reference back to the start.
            tour = Arrays.copyOf(tour, tour.length - 1);
        }
        return tour;
    }

    /**
     * Creates a simple initial ring tour: [0, 1, 2, 3 ... n-1, 0]
     *
     * @param mx the distance matrix
     * @return a simple initial tour
     */
    static public int[] createInitialRingTour(long[][] mx) {
        // One more entry than stations, for the return to the start: 3 stations give [0, 1, 2, 0].
        // An empty matrix gives [0], and createInitialTour then returns an empty array.
        int n = mx.length + 1;
        int[] tour = new int[n];
        for (int i = 0; i < n; i++) {
            tour[i] = i;
        }
        tour[n - 1] = tour[0]; // end with starting st.
        return tour;
    }

    /**
     * Calculates the tour costs, but stops, when the costs are greater than the
     * limit. In this case 'INFINITY' is returned. Returns INFINITY also for
     * negative costs or not-feasable tours.
     *
     * @param ts   tour to calculate the costs for.
     * @param mx   distance matrix
     * @param limit pass the known minimal costs to speed up the calculation
     * @return the costs of the 'ts' tour
     */
    public static long calcTourCosts(int[] ts, long[][] mx, long limit) {
        // Limits outside 0..FINITY become FINITY, so INFINITY only comes from an infeasible edge
        // or a sum past the limit. A cost exactly equal to the limit is still returned.
        if (limit > FINITY || limit < 0) {
            limit = FINITY;
        }
        long costs = 0;
        // A tour of length 0 or 1 has no edges and costs 0.
        for (int i = 1; i < ts.length; i++) {
            final long mxc = mx[ts[i - 1]][ts[i]];
            if (mxc > FINITY || mxc < 0) {
                return INFINITY;
            }
            // Before this add, costs is at most limit and mxc at most FINITY, both under 2^54, so
            // the sum stays below 2^55 and cannot overflow a long.
            costs += mxc;
            if (costs > limit) {
                return INFINITY;
            }
        }
        return costs;
    }

    /**
     * Returns the costs of a tour.
     *
     * @param ts tour to calculate the costs for.
     * @param mx distance matrix
     * @return the costs of 'ts' tour
     */
    public static long calcTourCosts(int[] ts, long[][] mx) {
        return calcTourCosts(ts, mx, FINITY);
    }

    /**
     * Returns the costs of a part of a tour, from position x1 to position x2.
     * No checks for infinite costs are made.
     *
     * @param ts tour to calculate the costs for. Must be finite.
     * @param mx cost matrix
     * @param x1 starting at position
     * @param x2 ending at position
     * @return the costs of the tour
     */
    public static long calcSubTourCosts(int[] ts, long[][] mx, int x1, int x2) {
        long costs = 0;
        for (int x = x1; x < x2; x++) {
            // Sums the edges from position x1 up to x2, so x2 must be a valid index; x1 >= x2
            // gives 0.
            costs += mx[ts[x]][ts[x + 1]];
        }
        return costs;
    }

    /**
     * Returns true, if the triangle inequality holds for this problem:
     * {@code C[i][j] <= C[i][k]+C[k][j] for all 0 <= i,j,k <= n-1
     * and i != j, k != i, k != j}
     *
     * @param mx the cost matrix
     * @return false, triangle inequality is not given.
     */
    public static boolean isTriangleInequalityGiven(final long[][] mx) {
        for (int i = 0; i < mx.length; i++) {
            for (int j = 0; j < mx.length; j++) {
                if (i == j) {
                    continue;
                }
                // Pairs with i == j and paths through i or j are skipped, so fewer than three
                // stations always give true.
                for (int k = 0; k < mx.length; k++) {
                    if (k == i || k == j) {
                        continue;
                    }
                    if (mx[i][j] > mx[i][k] + mx[k][j]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Is the given matrix symmetric?
     *
     * @param mx the cost matrix
     * @return true, if the matrix is symmetric
     */
    public static boolean isSymmetryGiven(final long[][] mx) {
        for (int i = 0; i < mx.length; i++) {
            for (int j = 0; j < mx.length; j++) {
                if (mx[i][j] != mx[j][i]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Assuming a tour exists, return a sub tour starting at index x1 and ending
     * at index x2.
     *
     * @param makeRing  if true, make a ring tour (append first node as last)
     * @param startAt0  if true, insert the first node of the tour at beginning
     *                  of the resulting tour
     */
    static public int[] createSubTour(int[] tour, int x1, int x2, boolean makeRing, boolean startAt0) {
        // Both ends are inclusive. For tour [0,5,3,7,0] with x1 1 and x2 3, startAt0 plus makeRing
        // gives [0,5,3,7,0]; without startAt0 the ring closes on tour[x1], giving [5,3,7,5].
        final int nStations = x2 - x1 + 1;
        int subTourLength = nStations;
        if (startAt0) {
            subTourLength++;
        }
        if (makeRing) {
            subTourLength++;
        }
        final int[] subTour = new int[subTourLength];
        if (startAt0) {
            System.arraycopy(tour, x1, subTour, 1, nStations);
            subTour[0] = tour[0];
        } else {
            System.arraycopy(tour, x1, subTour, 0, nStations);
        }
        if (makeRing) {
            subTour[subTourLength - 1] = subTour[0];
        }
        return subTour;
    }

    /**
     * The two smallest outgoing and incoming costs for each station.
     *
     * @param mx The cost matrix.
     * @return The 4 rows (2 out, 2 in), indexed by MINOUT1, MINOUT2, MININ1, MININ2.
     */
    static public long[][] calcInOutMins12(long[][] mx) {
        final long[][] bps = new long[4][mx.length];
        for (int i = 0; i < mx.length; i++) {
            long minOut1 = INFINITY, minOut2 = INFINITY, minIn1 = INFINITY, minIn2 = INFINITY;
            for (int j = 0; j < mx.length; j++) {
                if (j == i) {
                    continue;
                }
                // search for min outward
                long out = mx[i][j];
                // <= lets equal costs fill both slots, e.g. two outgoing costs of 4 give min1 4
                // and min2 4. With only one other station the second minimum stays INFINITY; a
                // single station leaves all four at INFINITY.
                if (out <= minOut1) {
                    minOut2 = minOut1;
                    minOut1 = out;
                } else if (out < minOut2) {
                    minOut2 = out;
                }
                // search for min inward
                long in = mx[j][i];
                if (in <= minIn1) {
                    minIn2 = minIn1;
                    minIn1 = in;
                } else if (in < minIn2) {
                    minIn2 = in;
                }
            }
            bps[MINOUT1][i] = minOut1;
            bps[MINOUT2][i] = minOut2;
            bps[MININ1][i] = minIn1;
            bps[MININ2][i] = minIn2;
        }
        return bps;
    }

    /**
     * Are the last 3..5 nodes of an incomplete tour optimal?
     *
     * @param mx The distance matrix.
     * @param t  The tour.
     * @param x1 Index of the current station.
     * @return true, if the last 3..5 nodes are optimal. So any further
     * permutation of the last entries does not yield into better results.
     */
    static public boolean isLast5TourOptimal(long[][] mx, int[] t, int x1) {
        if (x1 > 2) {
            final int v5 = t[x1 - 0];
            final int v4 = t[x1 - 1];
            final int v3 = t[x1 - 2];
            final int v2 = t[x1 - 3];
            final long[] mx2 = mx[v2];
            final long[] mx3 = mx[v3];
            final long[] mx4 = mx[v4];
            // Swaps v3 and v4 while v2 and v5 stay in place. All comparisons are strict, so an
            // equally cheap order still counts as optimal.
            long oldCost2 = mx2[v3] + mx3[v4] + mx4[v5];
            long newCost2 = mx2[v4] + mx4[v3] + mx3[v5];
            if (newCost2 < oldCost2) {
                return false;
            }
            if (x1 > 3) {
                final int v1 = t[x1 - 4];
                final long[] mx1 = mx[v1];
                // With v1 and v5 fixed, compares the current order v2 v3 v4 against v4 v2 v3, v4
                // v3 v2 and v3 v4 v2.
                long oldCost3 = mx1[v2] + oldCost2;
                if (oldCost3 > mx1[v4] + mx4[v2] + mx2[v3] + mx3[v5]) {
                    return false;
                }
                if (oldCost3 > mx1[v4] + mx4[v3] + mx3[v2] + mx2[v5]) {
                    return false;
                }
                if (oldCost3 > mx1[v3] + mx3[v4] + mx4[v2] + mx2[v5]) {
                    return false;
                }
                if (x1 > 4) {
                    final int v0 = t[x1 - 5];
                    final long[] mx0 = mx[v0];
                    long oldCost4 = oldCost3 + mx0[v1];
                    // The alternatives below all run from v0 to v5 but visit v4 first. Rather than
                    // adding mx0[v4] to each right side, it is subtracted once from the old cost.
                    // oldCost4b and oldCost4c do the same for orders that start with v3 and v2.
                    long oldCost4a = oldCost4 - mx0[v4];
                    if (oldCost4a > mx4[v3] + mx3[v1] + mx1[v2] + mx2[v5]) {
                        return false;
                    }
                    if (oldCost4a > mx4[v3] + mx3[v2] + mx2[v1] + mx1[v5]) {
                        return false;
                    }
                    if (oldCost4a > mx4[v1] + mx1[v2] + mx2[v3] + mx3[v5]) {
                        return false;
                    }
                    if (oldCost4a > mx4[v1] + mx1[v3] + mx3[v2] + mx2[v5]) {
                        return false;
                    }
                    if (oldCost4a > mx4[v2] + mx2[v1] + mx1[v3] + mx3[v5]) {
                        return false;
                    }
                    long oldCost4b = oldCost4 - mx0[v3];
                    if (oldCost4b > mx3[v4] + mx4[v2] + mx2[v1] + mx1[v5]) {
                        return false;
                    }
                    if (oldCost4b > mx3[v4] + mx4[v1] + mx1[v2] + mx2[v5]) {
                        return false;
                    }
                    if (oldCost4b > mx3[v2] + mx2[v4] + mx4[v1] + mx1[v5]) {
                        return false;
                    }
                    long oldCost4c = oldCost4 - mx0[v2];
                    if (oldCost4c > mx2[v1] + mx1[v4] + mx4[v3] + mx3[v5]) {
                        return false;
                    }
                    if (oldCost4c > mx2[v3] + mx3[v4] + mx4[v1] + mx1[v5]) {
                        return false;
                    }
                    if (oldCost4c > mx2[v4] + mx4[v3] + mx3[v1] + mx1[v5]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks whether moving the station before x1 to one of the previous n
     * positions, or swapping neighbours there, would be cheaper.
     *
     * @param mx The distance matrix.
     * @param t  The tour.
     * @param x1 Index of the current station.
     * @param n  Number of positions to look back.
     * @return false, if a cheaper arrangement was found.
     */
    static public boolean isLastNTourOk(final long[][] mx, final int[] t, final int x1, final int n) {
        if (x1 > 2) {
            final int vx1 = t[x1];
            final int vx = t[x1 - 1];
            final int vx0 = t[x1 - 2];
            // Extra cost of visiting vx between vx0 and vx1 instead of going directly. Moving vx
            // into another edge (v1, v2) changes the tour cost by newDelta minus oldDelta, so a
            // smaller newDelta means a cheaper tour.
            final long oldDelta = mx[vx0][vx] + mx[vx][vx1] - mx[vx0][vx1];
            // Scans back over at most n edges; for x1 10 and n 3, x runs 8, 7, 6. The clamp keeps
            // x - 1 at 0 or above.
            int x0 = x1 - 2 - n;
            if (x0 < 0) {
                x0 = 0;
            }
            for (int x = x1 - 2; x > x0; x--) {
                int v1 = t[x - 1];
                int v2 = t[x];
                final long newDelta = mx[v1][vx] + mx[vx][v2] - mx[v1][v2];
                if (newDelta < oldDelta) {
                    return false;
                }
                if (x > 1) {
                    int v3 = t[x + 1];
                    // At x = x1 - 2, t[x + 1] is vx itself, and the path below would use vx twice.
                    if (v3 == vx) {
                        continue;
                    }
                    int v0 = t[x - 2];
                    // Extra cost of turning v0 v1 v2 v3 into v0 v2 vx v1 v3, which swaps v1 and v2
                    // and puts vx between them. It is weighed against the saving from taking vx
                    // out.
                    if (mx[v0][v2] + mx[v2][vx] + mx[vx][v1] + mx[v1][v3] - (mx[v0][v1] + mx[v1][v2] + mx[v2][v3]) < oldDelta) {
                        return false;
                    }
                }

            }
        }
        return true;
    }

    /**
     * Creates a tour using a straight forward greedy algorithm. Always the
     * nearest next station is used. This happens to be a nearest neighbor tour.
     *
     * @param mx the distance matrix
     * @return a greedy tour.
     */
    static public int[] createGreedyTour(long[][] mx) {
        final int[] tour = createInitialRingTour(mx);
        return createGreedyTour(mx, tour);
    }

    /**
     * Creates a nearest neighbor tour, starting at the first station of the
     * initial tour.
     *
     * @param mx the distance matrix
     * @param t  the initial tour
     * @return the improved tour
     */
    static public int[] createGreedyTour(long[][] mx, int[] t) {
        // t must be a ring tour whose first entry is the start. The input array is left unchanged.
        final int[] tour = Arrays.copyOf(t, t.length);
        // The ring's first and last entries stay fixed and the final inner position gets the one
        // station left, so y stops at length - 3. The strict < makes ties keep the earliest
        // candidate, and with no finite candidate tour[y] stays.
        for (int y = 1; y < tour.length - 2; y++) {
            long minCosts = INFINITY;
            final int a = tour[y - 1];
            int minX = y;
            for (int x = y; x < tour.length - 1; x++) {
                final int b = tour[x];
                final long costs = mx[a][b];
                if (costs < minCosts) {
                    minCosts = costs;
                    minX = x;
                }
            }
            final int swap = tour[y];
            tour[y] = tour[minX];
            tour[minX] = swap;
        }
        return tour;
    }

    /**
     * Creates the best greedy ring tour possible.
     *
     * @param mx the distance matrix
     * @return the improved tour
     */
    static public int[] createBestGreedyRingTour(long[][] mx) {
        return createBestGreedyTour(mx, true);
    }

    /**
     * Tries a greedy tour from every start station and returns the cheapest
     * one, rotated to start and end at station 0.
     *
     * @param mx      the distance matrix
     * @param forRing if false, a simple greedy tour is returned
     * @return the best greedy tour
     */
    static public int[] createBestGreedyTour(final long[][] mx, final boolean forRing) {

        if (!forRing) {
            return createGreedyTour(mx);
        }

        final int n = mx.length;
        long minCost = INFINITY;
        // Stays all zeros if no start station yields a cost below INFINITY.
        int[] minTour = new int[n + 1];

        for (int x = 0; x < n; x++) {
            int[] tour = createInitialRingTour(mx);
            // Start station x and station 0 trade places, so this greedy run begins and ends at x.
            tour[0] = tour[n] = tour[x];
            tour[x] = 0;

            tour = createGreedyTour(mx, tour);

            long cost = calcTourCosts(tour, mx);
            if (cost < minCost) {
                minCost = cost;
                int x0 = 0;
                while (tour[x0] != 0) {
                    x0++;
                }
                // have enough space
                System.arraycopy(tour, x0, minTour, 0, n - x0 + 1);
                System.arraycopy(tour, 0, minTour, n - x0, x0);
            }
        }
        return minTour;
    }

    /**
     * Creates a star tour using a greedy algorithm. The distance matrix must
     * not be infinite.
     *
     * @param mx the distance matrix
     * @return an improved tour
     */
    static public int[] createStarTour(long[][] mx) {
        final int[] initialTour = createInitialRingTour(mx);
        return createStarTour(mx, initialTour);
    }

    /**
     * Re-orders a tour to form a star tour.
     *
     * @param mx  the distance matrix
     * @param tour the initial tour
     * @return the improved tour
     */
    static public int[] createStarTour(long[][] mx, int[] tour) {
        int[] tt = Arrays.copyOf(tour, tour.length);
        for (int i = 1; i < tt.length - 1; i++) {
            long min = INFINITY;
            for (int j = i; j < tt.length - 1; j++) {
                // inline calculation of star tour min path.
                long a = mx[tt[0]][tt[j]];
                long b = mx[tt[j]][tt[tt.length - 1]];
                // + binds tighter than >>>, so this is (a + b) >>> 1, the mean of both legs.
                long c = a + b >>> 1;
                // Each new minimum is swapped into position i at once. After the inner loop, tt[i]
                // holds the cheapest remaining station and ties keep the earlier one, so stations
                // end up ordered by their mean distance from tt[0] and to the last station.
                if (c < min) {
                    min = c;
                    int swap = tt[i];
                    tt[i] = tt[j];
                    tt[j] = swap;
                }
            }
        }
        return tt;
    }

    /**
     * Creates a two-opt tour
     *
     * @param mx the distance matrix
     * @return the improved tour
     */
    public static int[] createTwoOptTour(long[][] mx) {
        final int[] tour = createInitialRingTour(mx);
        return improveTwoOpt(mx, tour);
    }

    /**
     * Positions 0 and length-1 are never touched. Each pass tries the longest segments first, and
     * passes repeat until one finds no cheaper tour. Passing minCosts as the limit stops each
     * evaluation once it exceeds the best.
     */
    public static int[] improveTwoOpt(long[][] mx, int[] t) {
        final int[] tour = Arrays.copyOf(t, t.length);
        long minCosts = calcTourCosts(tour, mx);
        boolean improved = true;
        while (improved) {
            improved = false;
            for (int dx = tour.length - 2; dx > 1; dx--) {
                int x = 1;
                int y = x + dx - 1;
                while (y < tour.length - 1) {
                    ArrayUtils.intArrayReverse(tour, x, y);
                    final long newCosts = calcTourCosts(tour, mx, minCosts);
                    if (newCosts < minCosts) { // ist besser
                        minCosts = newCosts;
                        improved = true;
                    } else { // wenn nicht besser -> undo
                        // Reversing the same range again restores the tour.
                        ArrayUtils.intArrayReverse(tour, x, y);
                    }
                    x++;
                    y = x + dx - 1;
                }
            }
        }
        return tour;
    }

    /**
     * Creates a simple insertion tour.
     *
     * @param mx the distance matrix
     * @return the improved tour
     */
    static public int[] createInsertionTour(long[][] mx) {
        final int[] tour = createInitialRingTour(mx);
        return improveInsertion(mx, tour);
    }

    /**
     * Re-orders a tour by moving single stations to other positions. The
     * first and the last position stay fixed.
     *
     * @param mx          the distance matrix
     * @param initialTour the initial tour
     * @return the improved tour
     */
    static public int[] improveInsertion(long[][] mx, int[] initialTour) {
        long minCosts;
        int x, y;
        final int[] tour = Arrays.copyOf(initialTour, initialTour.length);
        minCosts = calcTourCosts(tour, mx);
        boolean improved = true;

        while (improved) {
            improved = false;
            y = 1; // y cannot be at 0
            while (y < tour.length - 2) {
                x = 1; // x cannot be at 0
                while (x < tour.length - 1) {
                    if (x != y) {
                        ArrayUtils.intArrayMove(tour, x, y, 1);
                        // With minCosts as the limit the sum stops early, and INFINITY then marks
                        // a tour that is not cheaper.
                        final long newCosts = calcTourCosts(tour, mx, minCosts);
                        if (newCosts < minCosts) { // ist besser
                            minCosts = newCosts;
                            improved = true;
                        } else {
                            // wenn nicht besser -> undo
                            ArrayUtils.intArrayMove(tour, y, x, 1);
                        }
                    }
                    x++;
                }
                y++;
            }
        }
        return tour;
    }

    /**
     * Creates a simulated Annealing tour.
     *
     * @param mx the distance matrix.
     * @return the improved tour.
     */
    static public int[] createSimulatedAnnealingTour(long[][] mx) {
        final int[] tour = createInitialRingTour(mx);
        return improveSimulatedAnnealing(mx, tour);
    }

    static public int[] improveSimulatedAnnealing(long[][] mx, int[] initTour) {

        int[] minTt = Arrays.copyOf(initTour, initTour.length);

        long minTtCosts = calcTourCosts(minTt, mx);

        // Seeded from the tour contents, so the same input tour always gives the same result.
        final Random rnd = new Random(Arrays.hashCode(minTt));

        final int n = minTt.length;

        double heat = 2,
                annealing = 0.9;

        int[] accTt = new int[n]; // last accepted tt
        int[] curTt = new int[n]; // current tour

        // For a 12-entry tour this is 24000 random swaps per round.
        int nMutations = n * 2000;

        // Heat starts at 2 and shrinks by 0.9 only in rounds without gain, so 51 such rounds end
        // the loop (2 * 0.9^51 is about 0.0093). An improving round raises heat by the ratio of
        // old to new cost and lengthens the run.
        while (heat > 0.01) {
            long oldCosts = minTtCosts;
            // Every round restarts the walk from the best tour so far.
            System.arraycopy(minTt, 0, accTt, 0, n); // last accepted is now the min tt
            // tours up to (1 + heat) times the current minimum are accepted
            final long threshold = (long) (minTtCosts * (1 + heat));
            for (int i = 0; i < nMutations; i++) {
                System.arraycopy(accTt, 0, curTt, 0, n);
                // The mask clears the sign bit so % stays non-negative. x and y fall in 1..n-2,
                // which keeps the first and last positions fixed. n must exceed 2, otherwise %
                // throws ArithmeticException. x may equal y, which leaves the tour unchanged.
                final int x = (rnd.nextInt() & 0x7FFFFFFF) % (n - 2) + 1;
                final int y = (rnd.nextInt() & 0x7FFFFFFF) % (n - 2) + 1;
                ArrayUtils.intArraySwap(curTt, x, y);
                final long curCosts = calcTourCosts(curTt, mx, threshold);
                // An accepted tour only has to stay under the threshold, not beat the last
                // accepted one.
                if (INFINITY != curCosts && curCosts < threshold) {
                    // accept
                    System.arraycopy(curTt, 0, accTt, 0, n);
                    if (curCosts < minTtCosts) {
                        minTtCosts = curCosts;
                        System.arraycopy(curTt, 0, minTt, 0, n);
                    }
                }
            }
            double improvement = ((double) oldCosts) / minTtCosts;
            if (improvement > 1) {
                // because of improvement the heat increases.
                heat *= improvement;
            } else {
                // no improvement, let's dial down the heat.
                heat *= annealing;
            }
        }
        return minTt;
    }


    public static int[] create2poTour(final long[][] mx) {
        int[] tour = createInitialRingTour(mx);
        return improve2po(mx, tour);
    }

    public static int[] improve2po(final long[][] mx, final int[] initialTour) {
        long initialCosts = calcTourCosts(initialTour, mx);
        long minCosts = initialCosts;
        long newCosts;
        int[] next = Arrays.copyOf(initialTour, initialTour.length);
        int[] next2;
        while (true) {
            next2 = Arrays.copyOf(next, next.length);
            // we combine the neighborhood operations in both orders
            // and keep the better result.
            next = improveInsertion(mx, next);
            next = improveSimulatedAnnealing(mx, next);
            next = improveTwoOpt(mx, next);
            newCosts = calcTourCosts(next, mx);
            next2 = improveTwoOpt(mx, next2);
            next2 = improveSimulatedAnnealing(mx, next2);
            next2 = improveInsertion(mx, next2);
            long newCosts2 = calcTourCosts(next2, mx);
            if (newCosts2 < newCosts) {
                newCosts = newCosts2;
                next = next2;
            }
            if (newCosts >= minCosts) {
                return next;
            }
            minCosts = newCosts;
        }
    }

    /**
     * Creates a permutation tour.
     *
     * @param mx the distance matrix
     * @return the optimal tour or null, if no better tour found.
     */
    static public int[] createPermuteTour(long[][] mx) {
        final int[] initialTour = createInitialRingTour(mx);
        return optimizePermuteTour(mx, initialTour);
    }

    /**
     * Re-orders a tour by checking all permutations of the inner stations.
     *
     * @param mx   the distance matrix
     * @param tour the initial tour
     * @return the improved tour or null, if no better tour found.
     */
    static public int[] optimizePermuteTour(final long[][] mx, final int[] tour) {
        long mincost = calcTourCosts(tour, mx);
        int[] mintour = new int[tour.length];
        // Only inner positions 1..length-2 are permuted. The search also records equally cheap
        // orders in mintour, but only a strictly cheaper result is returned; otherwise the result
        // is null.
        long newCost = improvePermute(1, tour.length - 2, mx, tour, 0, mintour, mincost);
        return newCost < mincost ? mintour : null;
    }

    /**
     * Returns true, if the sub tour starting at x1 and ending at x2 is
     * optimal, i.e. no permutation of the stations between x1 and x2 is
     * cheaper.
     *
     * @param mx the distance matrix
     * @param t  the tour
     * @param x1 first fixed position
     * @param x2 last fixed position
     * @return false, if a cheaper permutation exists
     */
    static public boolean isSubTourOptimal(long[][] mx, final int[] t, final int x1, final int x2) {
        long oldCost = calcSubTourCosts(t, mx, x1, x2);
        // Permutes only the positions strictly between x1 and x2. For x2 = x1 + 1 nothing is free,
        // oldCost comes back, and the result is true. t is reordered during the search and
        // restored before the call returns.
        long newCost = improvePermute(x1 + 1, x2 - 1, mx, t, 0, null, oldCost);
        if (oldCost > newCost) {
            return false;
        }
        return true;
    }

    /*
     * Recursively permutes the positions x1..x2 of the tour (branch and bound)
     * and returns the minimal cost found. The tour is restored afterwards.
     * If mintour is not null, the best permutation is copied into it.
     */
    private static long improvePermute(int x1, int x2, long[][] mx, int[] tour, long cost, int[] mintour, long mincost) {
        // Reaching a single free position closes the path with the edge in from x1 - 1 and the
        // edge out to the fixed station at x1 + 1. With <=, a later equally cheap order overwrites
        // mintour. x1 must be at least 1 and x2 + 1 inside the tour; with x1 > x2 the loop never
        // runs and mincost comes back unchanged.
        if (x1 == x2) {
            cost += mx[tour[x1 - 1]][tour[x1]]; // von x1-1 nach x1
            cost += mx[tour[x1]][tour[x1 + 1]]; // x1 nach x1+1
            if (cost <= mincost) {
                mincost = cost;
                if (mintour != null) {
                    System.arraycopy(tour, 0, mintour, 0, tour.length);
                }
            }
        } else {
            for (int k = x1; k <= x2; k++) {
                // Branch and bound: a prefix whose cost already exceeds mincost is not extended.
                // Swapping tour[k] into x1 and back again leaves tour as it was when the call
                // returns.
                long newCost = cost + mx[tour[x1 - 1]][tour[k]];
                if (newCost <= mincost) {
                    int c = tour[k];
                    tour[k] = tour[x1];
                    tour[x1] = c;
                    mincost = improvePermute(x1 + 1, x2, mx, tour, newCost, mintour, mincost);
                    c = tour[k];
                    tour[k] = tour[x1];
                    tour[x1] = c;
                }
            }
        }
        return mincost;
    }

    /**
     * Permutations for sliding segments of 10 positions.
     *
     * @param mx The distance matrix
     * @param tt The incoming tour.
     * @return An optimized tour according to the permutations of each segment.
     */
    static public int[] improvePermute10(long[][] mx, int[] tt) {
        int xEd = tt.length;
        int[] tour = Arrays.copyOf(tt, xEd);
        int x1 = 1;
        int[] mintour;
        // Windows of 10 positions, x1..x1+9, slide by one; a 13-entry tour gets windows 1..10 and
        // 2..11. The last position is never inside a window. Tours with fewer than 12 entries come
        // back as an unchanged copy.
        for (int x2 = 10; x2 < xEd - 1; x2++) {
            // select segment x1..x2
            mintour = Arrays.copyOf(tour, xEd);
            // With Long.MAX_VALUE as the bound, the first complete order is always recorded, so
            // mintour ends up holding the window's best order.
            improvePermute(x1, x2, mx, tour, 0, mintour, Long.MAX_VALUE);
            tour = mintour;
            x1++;
        }
        return tour;
    }

    /**
     * Returns a pretty-print string of given array. The output of prettyPrint
     * is right justified. Col width is fixed.
     *
     * @param arr      array to print
     * @param colwidth width of each column
     * @return the string representation of the array
     */
    public static String prettyPrintArray(long[] arr, int colwidth) {
        final StringBuilder sb = new StringBuilder(arr.length * (colwidth + 3));
        // Values are right-justified to colwidth and never cut. A colwidth of 0 yields "%0s",
        // which Formatter rejects with an exception; a negative one becomes a '-' flag and
        // left-justifies.
        String f = "%" + colwidth + "s";
        sb.append('{');
        for (int i = 0; i < arr.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(String.format(f, arr[i]));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns a pretty-print string of given array. The output of prettyPrint
     * is right justified. Col width is fixed.
     *
     * @param arr      array to print
     * @param colwidth width of each column
     * @return the string representation of the array
     */
    public static String prettyPrintArray(int[] arr, int colwidth) {
        final StringBuilder sb = new StringBuilder(arr.length * (colwidth + 3));
        String f = "%" + colwidth + "s";
        sb.append('{');
        for (int i = 0; i < arr.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(String.format(f, arr[i]));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns a pretty-print string of a distance- oder cost matrix.
     *
     * @param mx Original, symmetric or asymmetric matrix.
     * @return The pretty printed matrix as String.
     */
    public static String prettyPrintMatrix(long[][] mx) {
        if (null == mx) {
            return null;
        }
        final long maxValue = findMaxValue(mx);
        final int n = mx.length;
        // Number of decimal digits of the largest off-diagonal value, e.g. 1234 gives 4. Infinite
        // entries still count here although they print as "oo", so an INFINITY entry widens every
        // column to 17. Diagonal values are not counted and may spill past their column.
        int fl = maxValue <= 0 ? 1 : (int) (StrictMath.log10(maxValue)) + 1;
        String fl2 = "%" + (fl + 2) + "s";
        String fl1 = "%" + (fl + 1) + "s";
        final StringBuilder sb = new StringBuilder(n * n * fl);
        sb.append("{//       ");
        for (int i = 0; i < n; i++) {
            sb.append(String.format(fl2, String.valueOf(i)));
        }
        sb.append('\n');
        for (int y = 0; y < n; y++) {
            if (y > 0) {
                sb.append('\n');
            }
            sb.append("/*" + String.format("%4s", y) + " */ ");
            sb.append('{');
            for (int x = 0; x < n; x++) {
                if (x > 0) {
                    sb.append(",");
                }
                long cost = mx[y][x];
                String scost = isInfinite(cost) ? "oo" : String.valueOf(cost);
                scost = String.format(fl1, scost);
                sb.append(scost);
            }
            sb.append("},");
        }
        sb.append("\n};");
        return sb.toString();
    }

    /**
     * Returns the maximum value outside the diagonal or zero.
     *
     * @param arr the matrix
     * @return the maximum value
     */
    public static long findMaxValue(long[][] arr) {
        // Starting from 0 means an empty or all-negative matrix yields 0.
        final int n = arr.length;
        long max = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i != j) {
                    long mxv = arr[i][j];
                    if (mxv > max) {
                        max = mxv;
                    }
                }
            }
        }
        return max;
    }

    /**
     * Unlike the matrix version, every element counts. Also returns 0 for empty or all-negative
     * input.
     */
    public static long findMaxValue(long[] arr) {
        final int n = arr.length;
        long max = 0;
        for (int i = 0; i < n; i++) {
            long val = arr[i];
            if (val > max) {
                max = val;
            }
        }
        return max;
    }

    /**
     * Creates n greedy ring tours for a n*n matrix, one for each start station.
     *
     * @param mx            The n*n matrix.
     * @param shift0ToLeft  Rotate each tour, so that it starts and ends at
     *                      station 0.
     * @return n greedy tours.
     */
    public static int[][] createGreedyRingTours(final long[][] mx, final boolean shift0ToLeft) {
        final int n = mx.length;
        int[][] tours = new int[n][];

        for (int s = 0; s < n; s++) {
            int[] t = createInitialRingTour(mx);
            // Start station s and station 0 trade places, so the tour begins and ends at s. For s
            // 0 this is the plain initial tour.
            t[0] = t[n] = t[s];
            t[s] = 0;

            t = createGreedyTour(mx, t);

            if (shift0ToLeft) {
                int x0 = 0;
                while (t[x0] != 0) {
                    x0++;
                }
                // have enough space
                int[] tt = new int[n + 1];
                // Same rotation as in createBestGreedyTour. tt[n] keeps its allocated 0, which
                // closes the ring at station 0.
                System.arraycopy(t, x0, tt, 0, n - x0 + 1);
                System.arraycopy(t, 0, tt, n - x0, x0);
                t = tt;
            }
            tours[s] = t;
        }

        return tours;
    }


}
