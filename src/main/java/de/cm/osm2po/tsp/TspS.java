/*
 * Searches the inner positions of a tour by depth-first branch and bound like TspA. Its bound uses
 * each vertex's cheapest and second-cheapest outgoing edges, computed once by
 * TspUtils.calcInOutMins12. The starting bound is half the sum of both minima over all vertices.
 * Each placed edge subtracts half of v0's and vk's minima, rounded up, so no per-level arrays are
 * built. Complete tours that tie or beat the best are stored, then polished by insertion and
 * two-opt.
 */
package de.cm.osm2po.tsp;

import static de.cm.osm2po.tsp.TspUtils.ProgressEvent.Event.COSTREDUCED;
import static de.cm.osm2po.tsp.TspUtils.ProgressEvent.Event.IMPROVED;
import static de.cm.osm2po.tsp.TspUtils.ProgressEvent.Event.PING;
import static de.cm.osm2po.tsp.TspUtils.ProgressEvent.Event.PONG;

import de.cm.osm2po.tsp.TspUtils.ProgressCounter;
import de.cm.osm2po.tsp.TspUtils.ProgressEvent;
import de.cm.osm2po.tsp.TspUtils.ProgressEventConsumer;

import java.util.Arrays;

public class TspS {

    private TspS() {
    }

    public static int[] createPermuteAndPruneTour(long[][] mx, double tolerance, ProgressCounter pc, ProgressEventConsumer log) {
        int[] tour = TspUtils.createGreedyTour(mx);
        return improvePermuteAndPrune(mx, tour, 0L, tolerance, pc, log);
    }

    public static int[] improvePermuteAndPrune(long[][] mx, int[] initialTour, double tolerance, ProgressCounter pc, ProgressEventConsumer log) {
        return improvePermuteAndPrune(mx, initialTour, 0L, tolerance, pc, log);
    }

    /**
     * A non-positive minCost is replaced by the initial tour's cost. minTour starts as the initial
     * tour and is what comes back if nothing at least as cheap is accepted.
     */
    public static int[] improvePermuteAndPrune(long[][] mx, int[] initialTour, long minCost, double tolerance, ProgressCounter pc, ProgressEventConsumer log) {

        if (minCost <= 0L) {
            minCost = TspUtils.calcTourCosts(initialTour, mx);
        }

        int[] tour = Arrays.copyOf(initialTour, initialTour.length);
        int[] minTour = Arrays.copyOf(initialTour, initialTour.length);

        // bps is indexed first by TspUtils.MINOUT1 or MINOUT2, then by vertex; the search only
        // reads it.
        long[][] bps = TspUtils.calcInOutMins12(mx);
        long bounds = calcInitialBounds(bps);

        permuteAndPrune(1, tour.length - 2, mx, tour, 0L, bps, bounds, minTour, minCost, tolerance, pc, log);

        return minTour;
    }

    /**
     * Unlike TspA, the remaining bound travels down by value in bounds, so backtracking needs no
     * restore step; mincost is threaded through the return value.
     */
    private static long permuteAndPrune(int x1, int x2, long[][] mx, int[] tour, long cost, long[][] bps, long bounds, int[] mintour, long mincost, double tolerance, ProgressCounter pc, ProgressEventConsumer log) {

        if (pc.inc()) {
            log.accept(new ProgressEvent(tour, 0L, PONG, pc.toString()));
        }
        if (2 == x1) {
            log.accept(new ProgressEvent(tour, 0L, PING, pc.toString()));
        }

        /*
         * x1 == x2: only one vertex left, the tour is complete.
         */
        if (x1 == x2) {
            cost += mx[tour[x1 - 1]][tour[x1]];
            cost += mx[tour[x1]][tour[x1 + 1]]; // No Pruning, dies ist eine echte Tour
            if (cost <= mincost) {
                mincost = cost;
                System.arraycopy(tour, 0, mintour, 0, tour.length);
                log.accept(new ProgressEvent(mintour, mincost, IMPROVED, pc.toString()));

                int[] improvedTour = TspUtils.improveTwoOpt(mx, TspUtils.improveInsertion(mx, tour));
                long improvedCost = TspUtils.calcTourCosts(improvedTour, mx);
                if (improvedCost < mincost) {
                    mincost = improvedCost;
                    System.arraycopy(improvedTour, 0, mintour, 0, mintour.length);
                    log.accept(new ProgressEvent(improvedTour, improvedCost, COSTREDUCED, pc.toString()));
                }
            }
        } else if (TspUtils.isLast5TourOptimal(mx, tour, x1 - 1)) {
            int v0 = tour[x1 - 1];
            // At the first level v0's second cheapest outgoing edge is used, deeper levels use its
            // cheapest.
            long bps0 = bps[x1 == 1 ? TspUtils.MINOUT2 : TspUtils.MINOUT1][v0];
            for (int k = x1; k <= x2; k++) {
                int vk = tour[k];
                long newCost = cost + mx[v0][vk];
                // Adding 1 before the unsigned shift rounds the half-sum up for non-negative
                // values, e.g. 7 and 4 give (7 + 4 + 1) >>> 1 = 6.
                long newBounds = bounds - ((bps0 + bps[TspUtils.MINOUT2][vk] + 1L) >>> 1);
                if (tolerance > 0d) {
                    // The factor shrinks with depth, e.g. x1 = 1, x2 = 11, tolerance 0.1 give
                    // about 1.082; the inflated value is the bounds the next level subtracts from.
                    double overbound = 1d  + (x2 - x1 - 1) * tolerance / x2;
                    newBounds = (long)(newBounds * overbound);
                }
                // Only candidates whose cost so far plus the remaining bound stay within mincost
                // are swapped in, explored and swapped back.
                if (newCost + newBounds <= mincost) {
                    int c = tour[k];
                    tour[k] = tour[x1];
                    tour[x1] = c;
                    mincost = permuteAndPrune(x1 + 1, x2, mx, tour, newCost, bps, newBounds, mintour, mincost, tolerance, pc, log);
                    c = tour[k];
                    tour[k] = tour[x1];
                    tour[x1] = c;
                }
            }
        }
        return mincost;
    }

    /**
     * Sums both minima over every vertex of the matrix, start and end included, then halves with a
     * right shift, e.g. minima 3 and 5 for one vertex add 8 before halving.
     */
    private static long calcInitialBounds(long[][] bps) {
        long bounds = 0L;
        for (int i = 0; i < bps[TspUtils.MINOUT1].length; i++) {
            bounds += bps[TspUtils.MINOUT1][i] + bps[TspUtils.MINOUT2][i];
        }
        return bounds >>> 1L;
    }
}
