/*
 * Builds a full cost and path matrix between a set of graph vertices and searches it for a cheap
 * visiting order. createMatrix runs one single-source traversal per vertex, scales each reached
 * target's cost to a long and keeps the vertex path, marking unreachable pairs with
 * TspUtils.INFINITY. solve starts from TspUtils.createInitialTour on the cost matrix. It then
 * either applies a caller-given chain of heuristics or repeats local improvers until they stop
 * paying off, adding a permute-and-prune pass for up to 40 stops. Matrix.getTourPaths turns a tour
 * of matrix indices back into the stored path of each leg.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.AbstractGraph;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayVertexRouter;
import de.cm.osm2po.routing.RouterConstraints;
import de.cm.osm2po.routing.RouterParameters;
import de.cm.osm2po.routing.TargetCostsAware;
import de.cm.osm2po.routing.VertexRouter;

import java.util.Arrays;
import java.util.Properties;

public class Tsp2po {

    private Tsp2po() {
    }

    /**
     * Results are indexed by position in the vertexIds array given to createMatrix, not by vertex
     * id: costs[i][j] is the scaled cost from i to j and paths[i][j] the router path, which is
     * empty for unreachable pairs and null on the diagonal because that cell is never assigned.
     */
    public static final class Matrix {

        public final long[][] costs;
        public final int[][][] paths;

        public Matrix(long[][] costs, int[][][] paths) {
            this.costs = costs;
            this.paths = paths;
        }

        /**
         * Returns one path per consecutive pair of tour entries, so a tour of length m yields m -
         * 1 legs; e.g. tour {0, 2, 1, 0} gives paths[0][2], paths[2][1] and paths[1][0]. The
         * returned inner arrays are the matrix's own arrays, not copies.
         */
        public final int[][] getTourPaths(int[] tour) {
            int n = tour.length - 1;
            int[][] paths = new int[n][];

            for (int i = 0; i < n; i++) {
                int sourceIdx = tour[i];
                int targetIdx = tour[i + 1];
                paths[i] = this.paths[sourceIdx][targetIdx];
            }
            return paths;
        }
    }

    /**
     * vertexIds fixes the row and column order of the result; maxCost and params go to every
     * traversal, and dbl2LongFactor scales the router's double costs before rounding. A null log
     * is replaced by a new Log, and duplicate ids throw IllegalArgumentException before any
     * routing starts.
     */
    public static <G extends AbstractGraph> Matrix createMatrix(G graph, int[] vertexIds, double maxCost, Log log, Properties params, double dbl2LongFactor) throws Exception {

        if (null == log) {
            log = new Log();
        }
        int n = vertexIds.length;

        // Check vertexIds, must be unique
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                if (vertexIds[i] == vertexIds[j]) {
                    throw new IllegalArgumentException("Intermediate Points must be differently");
                }
            }
        }

        // Create Router
        boolean ovlMode = graph instanceof OverlayGraph;
        // An OverlayGraph gets an OverlayVertexRouter; any other graph is cast to Graph, so a
        // graph of neither kind fails here with ClassCastException.
        AbstractRouter<?> router = ovlMode
                ? AbstractRouter.newRouter(OverlayVertexRouter.class, (OverlayGraph) graph, log)
                : AbstractRouter.newRouter(VertexRouter.class, (Graph) graph, log);

        // Only this working copy is reordered by the swaps below; vertexIds keeps the input order
        // and is used for all matrix indexing.
        int[] cpVertexIds = Arrays.copyOf(vertexIds, n);
        long[][] matrixCosts = new long[n][n];
        int[][][] matrixPaths = new int[n][n][];

        for (int y = 0; y < n; y++) {

            // Move next source to 0
            int swap = cpVertexIds[0];
            // Earlier rows only swapped positions 0 and below y, so position y still holds
            // vertexIds[y] and the source is always that id, with all other ids left as targets;
            // e.g. ids {a,b,c} become {b,a,c} in row 1 and {c,a,b} in row 2.
            cpVertexIds[0] = cpVertexIds[y];
            cpVertexIds[y] = swap;
            int sourceId = cpVertexIds[0];
            int[] targetIds = Arrays.copyOfRange(cpVertexIds, 1, n);

            log.progress("Populating Matrix Row [" + y + "] from SourceId " + sourceId);
            // The loop below reads isVisited, target costs and paths from this traversal, so it
            // has to run first for every row.
            router.traverse(sourceId, new RouterConstraints(maxCost, targetIds), new RouterParameters(params));

            // This cast throws ClassCastException if the router does not implement
            // TargetCostsAware.
            TargetCostsAware tca = (TargetCostsAware) router;
            // x starts at the diagonal and wraps around, e.g. n = 4 and y = 2 visit columns 2, 3,
            // 0, 1, so each column of the row is set exactly once.
            for (int z = 0; z < n; z++) {
                int x = z + y;
                if (x >= n) {
                    x -= n;
                }
                if (x == y) {
                    matrixCosts[y][x] = 0L;
                } else if (router.isVisited(vertexIds[x])) {
                    // The scaled cost gets 0.5 added before rounding, e.g. factor 1000 and cost
                    // 1.2344 give 1234.4 + 0.5 = 1234.9, stored as 1235.
                    matrixCosts[y][x] = StrictMath.round(dbl2LongFactor * tca.getTargetCost(vertexIds[x]) + 0.5);
                    matrixPaths[y][x] = router.makePath(vertexIds[x]);
                } else {
                    // Marks an unreachable target
                    matrixCosts[y][x] = TspUtils.INFINITY;
                    matrixPaths[y][x] = new int[0];
                    log.warn("TSP  Matrix [" + y + "][" + x + "] unreachable!");
                }
            }
        }
        return new Matrix(matrixCosts, matrixPaths);
    }


    /**
     * Returns a tour of matrix indices, or null when the result costs more than the initial tour.
     * tspN is tour.length - 2, the number of entries between the first and the last. tolerance is
     * handed to the permute-and-prune passes, and a non-null tspChain replaces the automatic
     * strategy.
     */
    public static int[] solve(Matrix mx, Log log, boolean asRing, double tolerance, String tspChain) {

        /**
         * Creates an initial tour.
         */
        int[] tour = TspUtils.createInitialTour(mx.costs, asRing);
        /**
         * Calc. cost of initial tour, only tours not more expensive are returned.
         */
        long initialCost = TspUtils.calcTourCosts(tour, mx.costs);
        int tspN = tour.length - 2;
        TspUtils.ProgressCounter pg = new TspUtils.ProgressCounter();
        TspUtils.ProgressEventConsumer pe = e -> log.progress("TSP [" + tspN + "] " + e);

        if (tspChain != null) {
            log.info("TSP [" + tspN + "] Creating debug tour '" + tspChain + "'");
            // Letters apply left to right, each to the current tour: G greedy, S star, a TspA, i
            // insertion, s TspS, t two-opt, u simulated annealing, x TspX; any other character is
            // skipped. E.g. "Gts" builds a greedy tour, runs two-opt, then TspS.
            for (char c : tspChain.toCharArray()) {
                switch (c) {
                    case 'G':
                        tour = TspUtils.createGreedyTour(mx.costs, tour);
                        break;
                    case 'S':
                        tour = TspUtils.createStarTour(mx.costs, tour);
                        break;
                    case 'a':
                        tour = TspA.improvePermuteAndPrune(mx.costs, tour, tolerance, pg, pe);
                        break;
                    case 'i':
                        tour = TspUtils.improveInsertion(mx.costs, tour);
                        break;
                    case 's':
                        tour = TspS.improvePermuteAndPrune(mx.costs, tour, tolerance, pg, pe);
                        break;
                    case 't':
                        tour = TspUtils.improveTwoOpt(mx.costs, tour);
                        break;
                    case 'u':
                        tour = TspUtils.improveSimulatedAnnealing(mx.costs, tour);
                        break;
                    case 'x':
                        tour = TspX.improvePermuteAndPrune(mx.costs, tour, tolerance, pg, pe);
                        break;
                }
            }
            if (TspUtils.calcTourCosts(tour, mx.costs) > initialCost) {
                return null;
            }
            return tour;
        }

        log.note("TSP [" + tspN + "] Creating initial tour");

        // improvedCost tracks the best cost seen. Each round runs the same three improvers in
        // opposite orders, keeps the cheaper result (the first order on ties) and stops at the
        // first round that does not strictly lower improvedCost.
        long improvedCost = initialCost;
        while (true) {

            // tour2 starts from the same tour as this round's first pipeline, so both orders
            // compete from one starting point.
            int[] tour2 = Arrays.copyOf(tour, tour.length);

            tour = TspUtils.improveInsertion(mx.costs, tour);
            tour = TspUtils.improveSimulatedAnnealing(mx.costs, tour);
            tour = TspUtils.improveTwoOpt(mx.costs, tour);
            long newCost = TspUtils.calcTourCosts(tour, mx.costs);

            tour2 = TspUtils.improveTwoOpt(mx.costs, tour2);

            tour2 = TspUtils.improveSimulatedAnnealing(mx.costs, tour2);

            tour2 = TspUtils.improveInsertion(mx.costs, tour2);
            long newCost2 = TspUtils.calcTourCosts(tour2, mx.costs);

            if (newCost2 < newCost) {
                newCost = newCost2;
                tour = tour2;
            }
            if (newCost < improvedCost) {
                improvedCost = newCost;
            } else {
                break;
            }
        }

        // The permute-and-prune pass runs only for up to 40 stops; larger tours keep the
        // local-search result.
        if (tspN <= 40) {
            log.note("TSP [" + tspN + "] Tour: " + Arrays.toString(tour));
            log.note("TSP [" + tspN + "] Cost: " + improvedCost);
            log.note("TSP [" + tspN + "] Trying to improve tour (may take a while)");

            // A non-positive tolerance is raised by 0.0025 per stop above 25, e.g. 40 stops give
            // 15 * 0.0025 = 0.0375; at 25 stops or fewer it stays as given.
            if (tolerance <= 0d) {
                int tol = tspN - 25;
                if (tol > 0) {
                    tolerance = tol * 0.0025d;
                    log.note("TSP [" + tspN + "] Tolerance set to " + Utils.DF4(tolerance));
                }
            }

            tour = TspX.improvePermuteAndPrune(mx.costs, tour, tolerance, pg, pe);
            long newCost1 = TspUtils.calcTourCosts(tour, mx.costs);
            if (newCost1 < improvedCost) {
                log.note("TSP [" + tspN + "] Tour could be improved from " + improvedCost + " to " + newCost1);
                improvedCost = newCost1;
            } else {
                log.note("TSP [" + tspN + "] Tour could not be improved");
            }
            log.note("TSP [" + tspN + "] " + (tolerance <= 0d ? "Tour may be optimal" : ("Tour is the best one found within a tolerance of " + Utils.DF4(tolerance))));
        }

        return improvedCost > initialCost ? null : tour;
    }
}
