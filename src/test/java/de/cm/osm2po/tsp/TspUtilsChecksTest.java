/*
 * Checks TspUtils helpers on small hand-made matrices: tour and sub-tour costs with limits and
 * infinite edges, sub-tour extraction, the triangle and symmetry checks, in and out minima, and
 * matrix copies. It also covers the sub-tour optimality checks the searches prune with, printing,
 * the progress counter and events, and the seeded random generator.
 */
package de.cm.osm2po.tsp;

import static de.cm.osm2po.tsp.TspTestSupport.ASYM;
import static de.cm.osm2po.tsp.TspTestSupport.LINE;
import static de.cm.osm2po.tsp.TspTestSupport.OO;
import static de.cm.osm2po.tsp.TspTestSupport.SYM;
import static de.cm.osm2po.tsp.TspTestSupport.randomMatrix;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TspUtilsChecksTest {

    /**
     * The step from 2 to 0 is infinite, while 2 -> 1 -> 0 would cost 7.
     */
    private static final long[][] M3 = {{0, 5, 9}, {4, 0, 7}, {OO, 3, 0}};

    @Test
    public void tourCostsStopAtTheLimitAndAtInfiniteEdges() {
        int[] tour = {0, 1, 2, 1};
        // 0 -> 1 -> 2 -> 1 costs 5 + 7 + 3 = 15.
        assertEquals(15, TspUtils.calcTourCosts(tour, M3));
        // A limit of 15 still gives 15, a limit of 14 gives infinity, and -1 applies no limit.
        assertEquals(15, TspUtils.calcTourCosts(tour, M3, 15));
        assertEquals(OO, TspUtils.calcTourCosts(tour, M3, 14));
        assertEquals(15, TspUtils.calcTourCosts(tour, M3, -1));
        // One infinite edge makes the whole tour infinite, and a single entry has no edges and
        // costs 0.
        assertEquals(OO, TspUtils.calcTourCosts(new int[] {0, 2, 0}, M3));
        assertEquals(0, TspUtils.calcTourCosts(new int[] {2}, M3));
        // Positions 1 to 3 are 1 -> 2 -> 1, costing 7 + 3 = 10; a range of one position costs 0.
        assertEquals(10, TspUtils.calcSubTourCosts(tour, M3, 1, 3));
        assertEquals(0, TspUtils.calcSubTourCosts(tour, M3, 2, 2));
        // Both -1 and INFINITY count as infinite, but FINITY does not.
        assertTrue(TspUtils.isInfinite(-1) && TspUtils.isInfinite(OO));
        assertFalse(TspUtils.isInfinite(TspUtils.FINITY));
    }

    @Test
    public void subToursTakeBothEnds() {
        int[] tour = {0, 5, 3, 7, 0};
        // On {0, 5, 3, 7, 0}, positions 1 to 3 with both flags true also take the neighbour on
        // each side. true, false gives 5, 3, 7 closed back to 5, and false, true over positions 1
        // to 2 takes only the leading neighbour.
        assertArrayEquals(new int[] {0, 5, 3, 7, 0}, TspUtils.createSubTour(tour, 1, 3, true, true));
        assertArrayEquals(new int[] {5, 3, 7, 5}, TspUtils.createSubTour(tour, 1, 3, true, false));
        assertArrayEquals(new int[] {0, 5, 3}, TspUtils.createSubTour(tour, 1, 2, false, true));
    }

    @Test
    public void matrixChecks() {
        assertTrue(TspUtils.isTriangleInequalityGiven(LINE));
        assertFalse(TspUtils.isTriangleInequalityGiven(SYM)); // 2 -> 4 costs 99, 2 -> 0 -> 4 only 71
        assertTrue(TspUtils.isSymmetryGiven(SYM));
        assertFalse(TspUtils.isSymmetryGiven(ASYM));
        // The rows hold each vertex's cheapest and second cheapest outgoing cost, then its
        // cheapest and second cheapest incoming cost, skipping the diagonal. For example, vertex 2
        // leaves at 3 and OO and is entered at 7 and 9.
        assertArrayEquals(new long[][] {{5, 4, 3}, {9, 7, OO}, {4, 3, 7}, {OO, 5, 9}}, TspUtils.calcInOutMins12(M3));
        long[][] ties = TspUtils.calcInOutMins12(new long[][] {{0, 4, 4}, {1, 0, 2}, {3, 1, 0}});
        // A tie fills both places: vertex 0 leaves at 4 twice, so its first and second minimum are
        // both 4.
        assertEquals(4, ties[TspUtils.MINOUT1][0]);
        assertEquals(4, ties[TspUtils.MINOUT2][0]);

        // The copy is deep, so changing it leaves M3 unchanged.
        long[][] copy = TspUtils.copyMatrix(M3);
        assertArrayEquals(M3, copy);
        copy[0][1] = 1;
        assertEquals(5, M3[0][1]);
    }

    @Test
    public void subTourChecksFindCheaperOrders() {
        int[] tour = {0, 2, 1, 3, 4, 5};
        // On LINE, 0, 2, 1, 3 costs 2 + 1 + 2 = 5 while 0, 1, 2, 3 costs 3, so the check fails;
        // the tour itself must stay unchanged.
        assertFalse(TspUtils.isSubTourOptimal(LINE, tour, 0, 3));
        assertArrayEquals(new int[] {0, 2, 1, 3, 4, 5}, tour);
        // 1, 3, 4, 5 costs 4 and no other order with these ends is cheaper; a range of two entries
        // has nothing to reorder.
        assertTrue(TspUtils.isSubTourOptimal(LINE, tour, 2, 5));
        assertTrue(TspUtils.isSubTourOptimal(LINE, tour, 0, 1));

        // The tail 3, 4, 2, 5 costs 6 while 3, 2, 4, 5 costs 4, so the result is false. The sorted
        // tour passes, and so does the call at position 2 of a four-entry tour.
        assertFalse(TspUtils.isLastNTourOk(LINE, new int[] {0, 1, 3, 4, 2, 5}, 5, 3));
        assertTrue(TspUtils.isLastNTourOk(LINE, new int[] {0, 1, 2, 3, 4, 5}, 5, 3));
        assertTrue(TspUtils.isLastNTourOk(LINE, new int[] {0, 2, 1, 3}, 2, 3));

        // The searches prune a partial tour on false, so false must mean that a cheaper order of
        // the last entries exists.
        java.util.Random rnd = new java.util.Random(3);
        // 2000 seeded 8 x 8 matrices, each with a shuffled open tour and a random position from 0
        // to 7.
        for (int i = 0; i < 2000; i++) {
            long[][] mx = randomMatrix(8, i);
            int[] t = TspUtils.createInitialTour(mx, false);
            // A Fisher-Yates shuffle over all eight positions, ends included.
            for (int k = 7; k > 0; k--) {
                int j = rnd.nextInt(k + 1);
                int c = t[k];
                t[k] = t[j];
                t[j] = c;
            }
            int x1 = rnd.nextInt(8);
            // Whenever the fast check says false, the position must be at least 3, and the exact
            // check over positions x1 - 5 to x1, cut off at 0, must also find a cheaper order.
            if (!TspUtils.isLast5TourOptimal(mx, t, x1)) {
                assertTrue(x1 > 2);
                assertFalse(TspUtils.isSubTourOptimal(mx, t, Math.max(0, x1 - 5), x1));
            }
        }
    }

    @Test
    public void printing() {
        // A width of 3 right-aligns each value, while a negative width of 2 left-aligns and pads 1
        // to "1 ".
        assertEquals("{  1,  22}", TspUtils.prettyPrintArray(new long[] {1, 22}, 3));
        assertEquals("{1 , 22}", TspUtils.prettyPrintArray(new int[] {1, 22}, -2));
        // The matrix prints as a Java array literal, with the column indices on the first line and
        // each row's index as a comment before the row.
        assertEquals("{//          0   1\n/*   0 */ {  0, 12},\n/*   1 */ {  7,  0},\n};",
                TspUtils.prettyPrintMatrix(new long[][] {{0, 12}, {7, 0}}));
        // Infinite entries print as oo, and the columns widen along with them.
        assertTrue(TspUtils.prettyPrintMatrix(new long[][] {{0, OO}, {7, 0}}).contains("{                 0,                oo},"));
        assertNull(TspUtils.prettyPrintMatrix(null));
        // The matrix version skips the diagonal, so 99 at [0][0] is ignored; the array version
        // gives 0 for {-5}, not -5.
        assertEquals(5, TspUtils.findMaxValue(new long[][] {{99, 3}, {5, 0}}));
        assertEquals(7, TspUtils.findMaxValue(new long[] {-1, 7, 3}));
        assertEquals(0, TspUtils.findMaxValue(new long[] {-5}));
    }

    @Test
    public void progressCounterCarriesIntoNewDigits() {
        // Each digit runs from 0 to 2, so the counter counts in base 3, and inc returns true on
        // every carry: after the 3rd, 6th and 9th call.
        TspUtils.ProgressCounter pc = new TspUtils.ProgressCounter(2);
        StringBuilder wraps = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            wraps.append(pc.inc() ? 'w' : '.');
        }
        assertEquals("..w..w..w", wraps.toString());
        // Nine is 100 in base 3; toString puts the highest digit first, while getDigits starts
        // with the lowest.
        assertEquals("1.0.0", pc.toString());
        assertArrayEquals(new long[] {0, 0, 1}, pc.getDigits());
        pc.inc();
        assertEquals("1.0.1", pc.toString());

        int[] tour = {0, 1, 0};
        // Changing the tour after the event is built must not change the event's text, which shows
        // the tour as it was at construction.
        TspUtils.ProgressEvent improved = new TspUtils.ProgressEvent(tour, 5, TspUtils.ProgressEvent.Event.IMPROVED, "1.2");
        tour[1] = 9;
        // IMPROVED shows as O with the cost in brackets and PING as | without a cost, each
        // followed by the counter text.
        assertTrue(improved.toString().startsWith("[0, 1, 0] O [5] 1.2 "));
        assertTrue(new TspUtils.ProgressEvent(tour, 0, TspUtils.ProgressEvent.Event.PING, "3").toString().startsWith("[0, 9, 0] | 3 "));

        // TspUtils.Random must yield the same nextInt sequence as java.util.Random with the same
        // seed.
        TspUtils.Random rnd = new TspUtils.Random(42);
        java.util.Random expected = new java.util.Random(42);
        for (int i = 0; i < 5; i++) {
            assertEquals(expected.nextInt(), rnd.nextInt());
        }
    }
}
