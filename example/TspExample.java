/*
 * Builds a small directed street graph, turns the chosen vertices into a cost matrix with
 * Tsp2po.createMatrix, solves a ring tour over that matrix and prints the matrix, the tour, its
 * cost and each leg's edges. The solver works on matrix positions rather than vertex ids, so the
 * tour is mapped back through vertexIds before printing.
 */
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.tsp.Tsp2po;
import de.cm.osm2po.tsp.TspUtils;

import java.util.Arrays;

/**
 * Orders five vertices of a 3x3 street grid into a ring tour. Vertex id = row * 3 + column.
 */
public class TspExample {

    public static void main(String[] args) throws Exception {
        // Each two-way street is two edges; the street from 4 to 5 is one-way.
        int[] sourceIds = {0, 1, 1, 2, 3, 4, 4, 6, 7, 7, 8, 0, 3, 1, 4, 2, 5, 3, 6, 4, 7, 5, 8};
        int[] targetIds = {1, 0, 2, 1, 4, 3, 5, 7, 6, 8, 7, 3, 0, 4, 1, 5, 2, 6, 3, 7, 4, 8, 5};
        double[] costs = {120, 120, 95.5, 95.5, 80, 80, 40, 110, 110, 70.2, 70.2, 60,
                60, 150, 150, 90, 90, 130, 130, 45, 45, 100, 100};
        Graph graph = new Graph(sourceIds, targetIds, costs);
        // Position i in this array is row and column i of the matrix. Because of the one-way
        // street the matrix is asymmetric: from 4 to 2 the route 4-5-2 costs 130, while from 2 to
        // 4 the cheapest route is 2-1-4 at 245.5.
        int[] vertexIds = {0, 2, 4, 6, 8};

        Log log = new Log();
        Tsp2po.Matrix matrix = Tsp2po.createMatrix(graph, vertexIds, Double.MAX_VALUE, log, null, 1d);
        System.out.println(TspUtils.prettyPrintMatrix(matrix.costs));

        // true asks for a ring tour, 0d for no tolerance and null for no debug chain, as in the
        // solver tests.
        int[] tour = Tsp2po.solve(matrix, log, true, 0d, null);
        int[] tourIds = new int[tour.length];
        for (int i = 0; i < tour.length; i++) {
            // For example, a tour entry of 2 maps to vertex id 4.
            tourIds[i] = vertexIds[tour[i]];
        }
        System.out.println("Tour (vertex ids): " + Arrays.toString(tourIds));
        // The cost is summed from the matrix's long entries, not from the double edge costs above.
        System.out.println("Cost: " + TspUtils.calcTourCosts(tour, matrix.costs));
        int[][] legs = matrix.getTourPaths(tour);
        // getTourPaths gives one leg per consecutive pair, one fewer than the tour's length, so
        // tourIds[i + 1] stays in range.
        for (int i = 0; i < legs.length; i++) {
            System.out.println("Leg " + tourIds[i] + " -> " + tourIds[i + 1] + ": edges " + Arrays.toString(legs[i]));
        }
    }
}
