/*
 * Runs Tsp2po.solve end to end on the shared six-vertex matrices. It must reach the brute-force
 * optimum for both ring and open tours and log the expected notes, and a tolerance must be named
 * in the last log line. A debug chain string must run the matching TspUtils, TspA, TspS and TspX
 * steps in order, skip letters that name no step, and return null when the result costs more than
 * the starting tour.
 */
package de.cm.osm2po.tsp;

import static de.cm.osm2po.tsp.TspTestSupport.ASYM;
import static de.cm.osm2po.tsp.TspTestSupport.SYM;
import static de.cm.osm2po.tsp.TspTestSupport.assertNoWorse;
import static de.cm.osm2po.tsp.TspTestSupport.bruteForceCost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.tsp.TspTestSupport.RecordingLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.junit.Test;

public class Tsp2poSolveTest {

    /**
     * A progress consumer that drops every event, for steps that require one.
     */
    private static final TspUtils.ProgressEventConsumer IGNORE = e -> { };

    @Test
    public void solveReachesTheOptimumAsRingAndOpenTour() {
        for (boolean asRing : new boolean[] {true, false}) {
            int[] initial = TspUtils.createInitialTour(SYM, asRing);
            RecordingLog log = new RecordingLog();
            // A Matrix built from a cost array without paths is enough for solving.
            int[] tour = Tsp2po.solve(new Tsp2po.Matrix(SYM, null), log, asRing, 0d, null);

            assertNoWorse(SYM, initial, tour);
            // The solved tour must cost exactly what trying every order of the inner entries
            // gives, with both ends fixed.
            assertEquals(bruteForceCost(SYM, initial), TspUtils.calcTourCosts(tour, SYM));
            // The bracket holds the tour's length minus 2; the tolerance test expects [5] for a
            // ring over six vertices.
            String n = "NOTE TSP [" + (initial.length - 2) + "] ";
            assertTrue(log.lines.get(1).startsWith(n + "Tour: ["));
            assertTrue(log.lines.get(2).startsWith(n + "Cost: "));
            // The first log line is not checked. The next two give the tour and its cost, and the
            // last must say the tour may be optimal.
            assertTrue(log.lines.contains(n + "Tour could not be improved"));
            assertEquals(n + "Tour may be optimal", log.lines.get(log.lines.size() - 1));
        }
    }

    @Test
    public void solveWithToleranceNamesIt() {
        int[] initial = TspUtils.createInitialTour(ASYM, true);
        RecordingLog log = new RecordingLog();
        int[] tour = Tsp2po.solve(new Tsp2po.Matrix(ASYM, null), log, true, 0.1d, null);

        assertNoWorse(ASYM, initial, tour);
        // With a tolerance of 0.1, the last note names the tolerance with four decimals instead of
        // calling the tour possibly optimal.
        assertEquals("NOTE TSP [5] Tour is the best one found within a tolerance of 0.1000", log.lines.get(log.lines.size() - 1));
    }

    @Test
    public void solveChainRunsItsStepsInOrder() {
        int[] initial = TspUtils.createInitialTour(ASYM, true);
        // Each letter maps to the step the chain should run on the initial tour.
        Map<Character, UnaryOperator<int[]>> steps = new HashMap<>();
        steps.put('G', t -> TspUtils.createGreedyTour(ASYM, t));
        steps.put('S', t -> TspUtils.createStarTour(ASYM, t));
        steps.put('a', t -> TspA.improvePermuteAndPrune(ASYM, t, 0d, new TspUtils.ProgressCounter(), IGNORE));
        steps.put('i', t -> TspUtils.improveInsertion(ASYM, t));
        steps.put('s', t -> TspS.improvePermuteAndPrune(ASYM, t, 0d, new TspUtils.ProgressCounter(), IGNORE));
        steps.put('t', t -> TspUtils.improveTwoOpt(ASYM, t));
        steps.put('u', t -> TspUtils.improveSimulatedAnnealing(ASYM, t));
        steps.put('x', t -> TspX.improvePermuteAndPrune(ASYM, t, 0d, new TspUtils.ProgressCounter(), IGNORE));
        for (Map.Entry<Character, UnaryOperator<int[]>> step : steps.entrySet()) {
            // The trailing '?' names no step, so each one-letter chain must return exactly its
            // step's result.
            int[] tour = Tsp2po.solve(new Tsp2po.Matrix(ASYM, null), new RecordingLog(), true, 0d, step.getKey() + "?");
            assertArrayEquals("step " + step.getKey(), step.getValue().apply(initial), tour);
        }

        RecordingLog log = new RecordingLog();
        // 'z' names no step either, so "SzG" must equal the star step followed by the greedy step.
        // The only log line is the info naming the chain, without the notes a normal solve writes.
        int[] tour = Tsp2po.solve(new Tsp2po.Matrix(ASYM, null), log, true, 0d, "SzG");
        assertArrayEquals(steps.get('G').apply(steps.get('S').apply(initial)), tour);
        assertEquals(Arrays.asList("INFO TSP [5] Creating debug tour 'SzG'"), log.lines);
    }

    @Test
    public void solveChainGivesNullWhenItCostsMore() {
        int[] initial = TspUtils.createInitialTour(SYM, true);
        // First confirms that the star tour costs more than the initial tour on SYM, the condition
        // under which the chain must return null.
        assertTrue(TspUtils.calcTourCosts(TspUtils.createStarTour(SYM, initial), SYM) > TspUtils.calcTourCosts(initial, SYM));
        assertNull(Tsp2po.solve(new Tsp2po.Matrix(SYM, null), new RecordingLog(), true, 0d, "S"));
    }
}
