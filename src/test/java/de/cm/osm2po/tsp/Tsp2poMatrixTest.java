/*
 * Checks Tsp2po.createMatrix and Matrix.getTourPaths on small graphs. The cost matrix must hold
 * shortest-path costs as longs, with INFINITY for pairs that are unreachable or too costly, and
 * paths must hold the edge ids for each pair. Repeated vertex ids must be refused, and the extra
 * edges of an OverlayGraph must be routed over.
 */
package de.cm.osm2po.tsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayGraph;

import org.junit.Test;

public class Tsp2poMatrixTest {

    private static final long OO = TspUtils.INFINITY;
    /**
     * The path expected for a pair that has no route.
     */
    private static final int[] NONE = {};

    // 0 <-> 1 (1234.2 there, 1234.0 back), one-way 1 -> 2 and 2 -> 0, 3 -> 0 only, 0 -> 4 too
    // expensive for maxCost 3000.
    private static Tsp2po.Matrix createSampleMatrix() throws Exception {
        Graph graph = new Graph(new int[] {0, 1, 1, 2, 3, 0}, new int[] {1, 0, 2, 0, 0, 4},
                new double[] {1234.2, 1234.0, 10, 1300, 1, 5000});
        // Matrix rows and columns are positions in the vertex id array, which here equal the ids.
        return Tsp2po.createMatrix(graph, new int[] {0, 1, 2, 3, 4}, 3000, null, null, 1d);
    }

    @Test
    public void createMatrixRoutesScalesAndMarksUnreachable() throws Exception {
        Tsp2po.Matrix mx = createSampleMatrix();
        // Each finite cost appears as the floor of the route cost plus one: 1234.0 and 1234.2 both
        // give 1235, 1 -> 0 -> 2 at 1244.2 gives 1245, and 3 -> 0 at 1 gives 2. The route 0 -> 4
        // at 5000 exceeds maxCost 3000, and vertex 4 has no outgoing edges, so its row is
        // infinite.
        assertArrayEquals(new long[][] {
            {0, 1235, 1245, OO, OO},
            {1235, 0, 11, OO, OO},
            {1301, 2535, 0, OO, OO},
            {2, 1236, 1246, 0, OO},
            {OO, OO, OO, OO, 0}}, mx.costs);
        // A diagonal cell's path is null and an unreachable pair's path is an empty array; 0 -> 2
        // runs over edge 0 and then edge 2.
        assertArrayEquals(new int[][] {null, {0}, {0, 2}, NONE, NONE}, mx.paths[0]);
        assertArrayEquals(new int[][] {{3}, {3, 0}, null, NONE, NONE}, mx.paths[2]);
        assertArrayEquals(new int[][] {{4}, {4, 0}, {4, 0, 2}, null, NONE}, mx.paths[3]);
        assertNull(mx.paths[4][4]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void createMatrixRejectsDuplicateVertexIds() throws Exception {
        Graph graph = new Graph(new int[] {0, 1}, new int[] {1, 2}, new double[] {1, 1});
        // Vertex 2 appears twice.
        Tsp2po.createMatrix(graph, new int[] {0, 2, 1, 2}, 100, null, null, 1d);
    }

    @Test
    public void createMatrixOnOverlayUsesExtraEdges() throws Exception {
        // Base 0 <-> 1 <-> 2, 10 each way; the overlay adds 0 -> 2 (5) and 2 -> 3 (7), edge ids 4
        // and 5, vertex 3 lying past the base.
        Graph base = new Graph(new int[] {0, 1, 1, 2}, new int[] {1, 0, 2, 1}, new double[] {10, 10, 10, 10});
        OverlayGraph overlay = new OverlayGraph(base, new int[] {0, 2}, new int[] {2, 3}, new double[] {5, 7});
        int[] vertexIds = {0, 2, 3};

        Tsp2po.Matrix mx = Tsp2po.createMatrix(overlay, vertexIds, 1000, null, null, 1d);
        // 0 -> 2 over the extra edge costs 5, giving 6, and 0 -> 3 costs 12, giving 13. 2 -> 0 has
        // no extra edge and takes 2 -> 1 -> 0 at 20, giving 21. Vertex 3 has no outgoing edges.
        assertArrayEquals(new long[][] {{0, 6, 13}, {21, 0, 8}, {OO, OO, 0}}, mx.costs);
        assertArrayEquals(new int[][] {null, {4}, {4, 5}}, mx.paths[0]);
        // Row 1 is vertex 2, the second entry of vertexIds. Base edges keep their ids 3 and 1, and
        // extra edges follow as 4 and 5.
        assertArrayEquals(new int[][] {{3, 1}, null, {5}}, mx.paths[1]);

        // Without the overlay, 0 -> 2 must use base edges 0 and 2 at a cost of 20.
        Tsp2po.Matrix baseMx = Tsp2po.createMatrix(base, new int[] {0, 2}, 1000, null, null, 1d);
        assertArrayEquals(new long[] {0, 21}, baseMx.costs[0]);
        assertArrayEquals(new int[] {0, 2}, baseMx.paths[0][1]);
    }

    @Test
    public void getTourPathsGivesTheLegsOfATour() throws Exception {
        // The tour holds matrix positions, so four entries give three legs: for example, 3 -> 0
        // runs over edge 4 and 2 -> 1 over edges 3 and 0.
        int[][] legs = createSampleMatrix().getTourPaths(new int[] {3, 0, 2, 1});
        assertArrayEquals(new int[][] {{4}, {0, 2}, {3, 0}}, legs);
    }
}
