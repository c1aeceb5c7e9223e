/*
 * Searches for a cheapest ordering of a tour's inner entries by depth-first branch and bound, with
 * the first and last entries fixed. permuteAndPrune fills one position per recursion level by
 * swapping each candidate into it, adds that edge's cost, and descends only while cost plus a
 * lower bound for the unplaced entries stays within the best cost so far. The bound sums each
 * unplaced vertex's cheapest outgoing edge to another unplaced vertex or to the end;
 * calcInitialBounds builds it at the top and calcNextBounds updates a clone per level. Each
 * complete tour that ties or beats the best is copied out, then polished with insertion and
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

public class TspA {

    private TspA() {
    }

    /**
     * Starts from TspUtils.createGreedyTour and uses that tour's own cost as the limit.
     */
    public static int[] createPermuteAndPruneTour(long[][] mx, double tolerance, ProgressCounter pc, ProgressEventConsumer log) {
        int[] tour = TspUtils.createGreedyTour(mx);
        return improvePermuteAndPrune(mx, tour, 0L, tolerance, pc, log);
    }

    public static int[] improvePermuteAndPrune(long[][] mx, int[] initialTour, double tolerance, ProgressCounter pc, ProgressEventConsumer log) {
        return improvePermuteAndPrune(mx, initialTour, 0L, tolerance, pc, log);
    }

    /**
     * A minCost at or below zero is replaced by the initial tour's cost, so only tours no costlier
     * than that are accepted. tour is the scratch permutation mutated during the search; minTour
     * receives each accepted tour and is returned unchanged if none is accepted.
     */
    public static int[] improvePermuteAndPrune(long[][] mx, int[] initialTour, long minCost, double tolerance, ProgressCounter pc, ProgressEventConsumer log) {

        if (minCost <= 0L) {
            minCost = TspUtils.calcTourCosts(initialTour, mx);
        }

        int[] tour = Arrays.copyOf(initialTour, initialTour.length);
        int[] minTour = Arrays.copyOf(initialTour, initialTour.length);

        // Positions 1 to tour.length - 2 are permuted. bps is null here because the top level
        // builds it.
        permuteAndPrune(1, tour.length - 2, mx, tour, 0L, null, minTour, minCost, tolerance, pc, log);

        return minTour;
    }


    /**
     * x1 is the position being filled, x2 the last free position, and cost covers the edges from
     * position 0 up to x1 - 1. mincost comes in by value and the possibly lowered value is
     * returned, so each candidate loop feeds it into the next branch and prunes against the best
     * tour found so far.
     */
    private static long permuteAndPrune(int x1, int x2, long[][] mx, int[] tour, long cost, long[] bps, int[] mintour, long mincost, double tolerance, ProgressCounter pc, ProgressEventConsumer log) {

        // PONG is emitted whenever pc.inc() reports true; PING each time a vertex has just been
        // fixed at position 1.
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
            // With <= a tour that ties the best replaces it and is still polished.
            if (cost <= mincost) {
                mincost = cost;
                System.arraycopy(tour, 0, mintour, 0, tour.length);
                log.accept(new ProgressEvent(mintour, mincost, IMPROVED, pc.toString()));

                // The polished tour replaces the best only when strictly cheaper, and the returned
                // mincost then prunes against that polished cost.
                int[] improvedTour = TspUtils.improveTwoOpt(mx, TspUtils.improveInsertion(mx, tour));
                long improvedCost = TspUtils.calcTourCosts(improvedTour, mx);
                if (improvedCost < mincost) {
                    mincost = improvedCost;
                    System.arraycopy(improvedTour, 0, mintour, 0, mintour.length);
                    log.accept(new ProgressEvent(improvedTour, improvedCost, COSTREDUCED, pc.toString()));
                }
            }
        } else if (TspUtils.isLast5TourOptimal(mx, tour, x1 - 1)) {

            // x1 is 1 only in the top call, where bounds are built from scratch; deeper levels
            // derive theirs from the parent's array.
            if (x1 < 2) {
                bps = calcInitialBounds(mx, tour, x1);
            } else {
                bps = calcNextBounds(mx, bps, tour, x1);
            }

            // This slot holds the summed bound for the vertices from position x1 up to the one
            // before the end.
            long bounds = bps[mx.length];
            if (tolerance > 0d) {
                // Tolerance inflates the bound, most near the top, e.g. x1 = 1, x2 = 11, tolerance
                // 0.1 give 1 + 9 * 0.1 / 11 ≈ 1.082, and the factor is 1 once x1 reaches x2 - 1; a
                // larger bound prunes more branches.
                double overbound = 1d  + (x2 - x1 - 1) * tolerance / x2;
                bounds = (long)(bounds * overbound);
            }

            // Each candidate is swapped into x1, explored, then swapped back, so the tour is
            // restored before the next candidate.
            for (int k = x1; k <= x2; k++) {

                long cc = cost + mx[tour[x1 - 1]][tour[k]];

                if (cc + bounds <= mincost) {
                    int c = tour[k];
                    tour[k] = tour[x1];
                    tour[x1] = c;
                    mincost = permuteAndPrune(x1 + 1, x2, mx, tour, cc, bps, mintour, mincost, tolerance, pc, log);
                    c = tour[k];
                    tour[k] = tour[x1];
                    tour[x1] = c;
                }
            }
        }
        return mincost;
    }


    /**
     * Each vertex slot gets the packed entry from calcOneBound, vertices outside the unplaced
     * range keep 0, and slot mx.length gets the sum.
     */
    private static long[] calcInitialBounds(long[][] mx, int[] tour, int x1) {
        long[] bps = new long[mx.length + 1];
        long bounds = 0L;
        for (int x = x1; x < tour.length - 1; x++) {
            bounds += calcOneBound(mx, bps, tour, x1, tour[x]);
        }
        bps[mx.length] = bounds;
        return bps;
    }

    private static long[] calcNextBounds(long[][] mx, long[] bps, int[] tour, int x1) {

        // Cloning keeps the parent level's array intact for its remaining candidates.
        long[] bpsNew = bps.clone();

        int v0 = tour[x1 - 1];

        // v0 was just fixed at x1 - 1, so its outgoing minimum leaves the sum.
        long bnd0 = bps[v0] & TspUtils.FINITY; // lower 54 bit
        long newBounds = bps[mx.length] - bnd0;

        for (int x = x1; x < tour.length - 1; x++) {
            int vx = tour[x];
            int vmin = (int) (bps[vx] >>> TspUtils.FINITY_BITS);
            // Only vertices whose cheapest target was v0 need a new minimum, since v0 is no longer
            // among the positions from x1 on; all others keep theirs.
            if (vmin == v0) {
                long bndOld = bpsNew[vx] & TspUtils.FINITY;
                long bndNew = calcOneBound(mx, bpsNew, tour, x1, vx);
                newBounds += (bndNew - bndOld);
            }
        }

        bpsNew[mx.length] = newBounds;
        return bpsNew;
    }


    /**
     * Scans positions x1 through the end entry, skipping v, so the end vertex counts as a target.
     * When only INFINITY edges exist the bound contributes 0 instead. The packed target lets
     * calcNextBounds find vertices whose minimum pointed at a newly placed vertex.
     */
    private static long calcOneBound(long[][] mx, long[] bps, int[] tour, int x1, int v) {
        long minOut = TspUtils.INFINITY;
        long minvOut = 0L;

        int x2 = tour.length - 1;
        for (int x = x1; x <= x2; x++) {
            int vx = tour[x];
            if (v != vx) {
                long out = mx[v][vx];
                if (out <= minOut) {
                    minOut = out;
                    minvOut = vx; // on equal costs the later vertex wins
                }
            }
        }
        if (TspUtils.INFINITY == minOut) {
            minOut = 0L;
        }
        // upper bits: vertex of the cheapest outgoing edge, lower 54 bit: its cost
        bps[v] = (minvOut << TspUtils.FINITY_BITS) | minOut;
        return minOut;
    }
}
