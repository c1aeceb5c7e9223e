/*
 * Checks the tour builders and improvers in TspUtils on the shared SYM and LINE matrices and on
 * one random 11-station matrix. Exact tours are pinned where the answer is fixed by hand. The
 * heuristics are only required to cost no more than a baseline, which is either the initial ring
 * tour or the tour passed in. The permute search is tied to the brute-force optimum.
 */
package de.cm.osm2po.tsp;

import static de.cm.osm2po.tsp.TspTestSupport.LINE;
import static de.cm.osm2po.tsp.TspTestSupport.OO;
import static de.cm.osm2po.tsp.TspTestSupport.SYM;
import static de.cm.osm2po.tsp.TspTestSupport.assertNoWorse;
import static de.cm.osm2po.tsp.TspTestSupport.bruteForceCost;
import static de.cm.osm2po.tsp.TspTestSupport.randomMatrix;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TspUtilsToursTest {

    /**
     * Shared baseline for the assertNoWorse checks, built once from SYM so that every heuristic is
     * measured against the same starting cost.
     */
    private static final int[] SYM_RING = TspUtils.createInitialRingTour(SYM);

    @Test
    public void greedyToursTakeTheNearestStation() {
        assertArrayEquals(new int[] {0, 4, 3, 5, 1, 2, 0}, TspUtils.createGreedyTour(SYM));
        assertArrayEquals(TspUtils.createGreedyTour(SYM), TspUtils.createBestGreedyTour(SYM, false));
        // Station 0 reaches no other, so its tour keeps its order up front.
        long[][] mx = {{0, OO, OO, OO}, {5, 0, 2, 3}, {4, 1, 0, 6}, {7, 2, 3, 0}};
        assertArrayEquals(new int[] {0, 1, 2, 3, 0}, TspUtils.createGreedyTour(mx));

        // One greedy ring tour per start station: the unshifted set starts tour s at station s,
        // and the shifted set rotates each tour to begin and end at 0.
        int[][] tours = TspUtils.createGreedyRingTours(SYM, false);
        int[][] shifted = TspUtils.createGreedyRingTours(SYM, true);
        assertArrayEquals(new int[] {1, 5, 0, 4, 3, 2, 1}, tours[1]);
        // The rotation of the tour started at station 1: {1,5,0,4,3,2,1} is cut at 0, giving
        // {0,4,3,2,1,5,0}, so both cover the same edges and cost the same.
        assertArrayEquals(new int[] {0, 4, 3, 2, 1, 5, 0}, shifted[1]);
        long min = Long.MAX_VALUE;
        for (int s = 0; s < tours.length; s++) {
            assertEquals(s, tours[s][0]);
            // tours.length is the station count, so index 6 holds the closing entry of a 6-station
            // tour; a zero sum of the two non-negative ends means both are 0.
            assertEquals(0, shifted[s][0] + shifted[s][tours.length]);
            assertEquals(TspUtils.calcTourCosts(tours[s], SYM), TspUtils.calcTourCosts(shifted[s], SYM));
            min = Math.min(min, TspUtils.calcTourCosts(shifted[s], SYM));
        }
        int[] best = TspUtils.createBestGreedyRingTour(SYM);
        assertEquals(0, best[0]);
        assertEquals(0, best[best.length - 1]);
        // The best greedy ring tour must match the cheapest of all shifted start tours found in
        // the loop above.
        assertEquals(min, TspUtils.calcTourCosts(best, SYM));
    }

    @Test
    public void starTourOrdersByMeanDistanceToBothEnds() {
        assertArrayEquals(new int[] {0, 4, 1, 5, 2, 3, 0}, TspUtils.createStarTour(SYM));
        // The given open tour keeps its first station 0 and its last station 1, and only the inner
        // stations are reordered.
        assertArrayEquals(new int[] {0, 2, 3, 4, 5, 1}, TspUtils.createStarTour(LINE, new int[] {0, 5, 3, 4, 2, 1}));
    }

    @Test
    public void twoOptAndInsertionMendMisplacedStations() {
        int[] sorted = {0, 1, 2, 3, 4, 5};
        assertArrayEquals(sorted, TspUtils.improveTwoOpt(LINE, new int[] {0, 4, 3, 2, 1, 5}));
        assertArrayEquals(sorted, TspUtils.improveInsertion(LINE, new int[] {0, 2, 3, 4, 1, 5}));
        // The end station 4 stays last, so 5 can only be moved to the slot just before it, not to
        // the very end.
        assertArrayEquals(new int[] {0, 1, 2, 3, 5, 4}, TspUtils.improveInsertion(LINE, new int[] {0, 5, 1, 2, 3, 4}));
        assertArrayEquals(sorted, TspUtils.improveTwoOpt(LINE, sorted));
        assertArrayEquals(sorted, TspUtils.improveInsertion(LINE, sorted));
        assertNoWorse(SYM, SYM_RING, TspUtils.createTwoOptTour(SYM));
        assertNoWorse(SYM, SYM_RING, TspUtils.createInsertionTour(SYM));
    }

    @Test
    public void simulatedAnnealingGivesTheSameTourForTheSameInput() {
        int[] given = {0, 3, 1, 4, 2, 5, 0};
        int[] tour = TspUtils.improveSimulatedAnnealing(SYM, given);
        // The input array must come back unchanged after the call.
        assertArrayEquals(new int[] {0, 3, 1, 4, 2, 5, 0}, given);
        // A second run on the same input must give an identical tour.
        assertArrayEquals(tour, TspUtils.improveSimulatedAnnealing(SYM, given));
        assertNoWorse(SYM, given, tour);
        assertNoWorse(SYM, SYM_RING, TspUtils.createSimulatedAnnealingTour(SYM));
    }

    @Test
    public void twoPoCombinesTheHeuristics() {
        assertNoWorse(SYM, SYM_RING, TspUtils.create2poTour(SYM));
        int[] open = TspUtils.createInitialTour(SYM, false);
        // Measured against its own input instead of SYM_RING.
        assertNoWorse(SYM, open, TspUtils.improve2po(SYM, open));
    }

    @Test
    public void permuteToursFindTheOptimum() {
        int[] tour = TspUtils.createPermuteTour(SYM);
        assertNoWorse(SYM, SYM_RING, tour);
        assertEquals(bruteForceCost(SYM, SYM_RING), TspUtils.calcTourCosts(tour, SYM));
        // A null result here stands for no cheaper permutation of a tour that is already optimal.
        assertNull(TspUtils.optimizePermuteTour(SYM, tour));

        // With 11 stations the one window of improvePermute10 covers every inner position.
        long[][] mx = randomMatrix(11, 7);
        int[] ring = TspUtils.createInitialRingTour(mx);
        int[] tour10 = TspUtils.improvePermute10(mx, ring);
        assertNoWorse(mx, ring, tour10);
        // An 11-station ring has 12 entries with 10 inner positions, so a single 10-wide window
        // must reach the full permute optimum.
        assertEquals(TspUtils.calcTourCosts(TspUtils.optimizePermuteTour(mx, ring), mx), TspUtils.calcTourCosts(tour10, mx));
        assertArrayEquals(SYM_RING, TspUtils.improvePermute10(SYM, SYM_RING));
    }
}
