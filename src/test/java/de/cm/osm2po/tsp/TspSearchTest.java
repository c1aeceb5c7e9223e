/*
 * Exercises the permute-and-prune searches of TspA, TspS and TspX through two interfaces, one for
 * improving a given tour and one for creating a tour from scratch. Results must never cost more
 * and must keep the given ends and entries. Searches must report improvements and pings, and must
 * return the cheapest tour they reported. A tolerance must cut the work counted by the progress
 * counter, and TspA must find the brute-force optimum.
 */
package de.cm.osm2po.tsp;

import static de.cm.osm2po.tsp.TspTestSupport.ASYM;
import static de.cm.osm2po.tsp.TspTestSupport.SYM;
import static de.cm.osm2po.tsp.TspTestSupport.assertNoWorse;
import static de.cm.osm2po.tsp.TspTestSupport.bruteForceCost;
import static de.cm.osm2po.tsp.TspTestSupport.randomMatrix;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.tsp.TspUtils.ProgressCounter;
import de.cm.osm2po.tsp.TspUtils.ProgressEvent;
import de.cm.osm2po.tsp.TspUtils.ProgressEventConsumer;

import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

public class TspSearchTest {

    /**
     * Matches improvePermuteAndPrune: the matrix, the tour to improve, minCost, the tolerance, a
     * counter for the work done and a consumer for progress events.
     */
    private interface Improve {
        int[] apply(long[][] mx, int[] tour, long minCost, double tolerance, ProgressCounter pc, ProgressEventConsumer log);
    }

    /**
     * Matches createPermuteAndPruneTour, which starts without a tour.
     */
    private interface Create {
        int[] apply(long[][] mx, double tolerance, ProgressCounter pc, ProgressEventConsumer log);
    }

    /**
     * Both arrays list the same classes in the same order, so index s picks one class in each.
     */
    private static final Improve[] IMPROVES = {TspA::improvePermuteAndPrune, TspS::improvePermuteAndPrune, TspX::improvePermuteAndPrune};
    private static final Create[] CREATES = {TspA::createPermuteAndPruneTour, TspS::createPermuteAndPruneTour, TspX::createPermuteAndPruneTour};

    @Test
    public void searchesNeverReturnAWorseTourAndReportProgress() {
        for (int s = 0; s < IMPROVES.length; s++) {
            for (long[][] mx : new long[][][] {SYM, ASYM}) {
                for (boolean asRing : new boolean[] {true, false}) {
                    int[] initial = TspUtils.createInitialTour(mx, asRing);
                    for (double tolerance : new double[] {0d, 0.3d}) {
                        Set<ProgressEvent.Event> events = EnumSet.noneOf(ProgressEvent.Event.class);
                        // Every combination of search, matrix, ring or open tour, and tolerance 0
                        // or 0.3 must give a tour that is no worse.
                        int[] tour = IMPROVES[s].apply(mx, initial, 0L, tolerance, new ProgressCounter(), e -> events.add(e.event));
                        assertNoWorse(mx, initial, tour);
                        // The event check is made only for the exact search.
                        if (tolerance == 0d) {
                            assertTrue(events.contains(ProgressEvent.Event.IMPROVED));
                            assertTrue(events.contains(ProgressEvent.Event.PING));
                        }
                    }
                }
                // A created tour is measured against the greedy tour, so it must keep the greedy
                // tour's ends and cost no more.
                int[] tour = CREATES[s].apply(mx, 0d, new ProgressCounter(), e -> { });
                assertNoWorse(mx, TspUtils.createGreedyTour(mx), tour);
            }
        }
    }

    @Test
    public void searchesReturnTheCheapestTourTheyReport() {
        // A seeded 4 x 4 matrix, so every run sees the same costs.
        long[][] mx = randomMatrix(4, 2);
        int[] initial = TspUtils.createInitialTour(mx, true);
        for (Improve improve : IMPROVES) {
            long[] reported = {Long.MAX_VALUE};
            // The cheapest cost among the tours carried by IMPROVED and COSTREDUCED events must
            // equal the returned tour's cost, so a search cannot return anything other than its
            // best reported tour.
            int[] tour = improve.apply(mx, initial, 0L, 0.3d, new ProgressCounter(), e -> {
                if (e.event == ProgressEvent.Event.IMPROVED || e.event == ProgressEvent.Event.COSTREDUCED) {
                    reported[0] = Math.min(reported[0], TspUtils.calcTourCosts(e.tour, mx));
                }
            });
            assertEquals(reported[0], TspUtils.calcTourCosts(tour, mx));
        }
    }

    @Test
    public void createdSearchesPruneMoreWithATolerance() {
        long[][] mx = randomMatrix(10, 1);
        for (Create create : CREATES) {
            ProgressCounter exact = new ProgressCounter();
            ProgressCounter tolerant = new ProgressCounter();
            // The same seeded 10 x 10 matrix is searched exactly and with tolerance 0.3, and the
            // tolerant run must count fewer steps.
            create.apply(mx, 0d, exact, e -> { });
            create.apply(mx, 0.3d, tolerant, e -> { });
            assertTrue(tolerant.getCounter() < exact.getCounter());
        }
    }

    @Test
    public void searchesKeepTheGivenTourWhenNothingReachesMinCost() {
        int[] initial = TspUtils.createInitialTour(ASYM, true);
        for (Improve improve : IMPROVES) {
            // With minCost 1, the given tour must come back unchanged.
            assertArrayEquals(initial, improve.apply(ASYM, initial, 1L, 0d, new ProgressCounter(), e -> { }));
        }
    }

    @Test
    public void tspAReachesTheOptimum() {
        for (int seed = 0; seed < 20; seed++) {
            // Sizes run from 3 to 7 in turn, with ring tours on even seeds and open tours on odd
            // ones; for example, seed 6 gives a ring over 4 vertices.
            long[][] mx = randomMatrix(3 + seed % 5, seed);
            int[] initial = TspUtils.createInitialTour(mx, seed % 2 == 0);
            int[] tour = TspA.improvePermuteAndPrune(mx, initial, 0d, new ProgressCounter(), e -> { });
            // TspA with tolerance 0 must match the brute-force cost on every one of these
            // matrices.
            assertEquals(bruteForceCost(mx, initial), TspUtils.calcTourCosts(tour, mx));
        }
    }
}
