/*
 * Keeps the edge arrays as given and builds, for each vertex, an array of its outgoing edge ids. A
 * router can then go from a vertex to its edges, and from an edge to its target and cost, by index
 * alone.
 */
package de.cm.osm2po.routing;

/**
 * A directed graph built from three parallel arrays. The edge id is the array index, and a
 * two-way street is two edges, one for each direction.
 */
public class Graph extends AbstractGraph {

    private final int[] targetIds;
    private final double[] costs;
    private final int[][] outEdgeIds;

    /**
     * Vertex ids run from 0 to the largest id given.
     *
     * @param sourceIds the vertex each edge leaves
     * @param targetIds the vertex each edge enters
     * @param costs     the non-negative cost of each edge
     */
    public Graph(int[] sourceIds, int[] targetIds, double[] costs) {
        // Both arrays are kept as passed, not copied, so later changes to them change the graph.
        this.targetIds = targetIds;
        this.costs = costs;
        // For example, sources {0, 1} with targets {1, 4} give 5 vertices, with 2 and 3 having no
        // edges; empty arrays give no vertices.
        int vertexCount = 0;
        for (int i = 0; i < sourceIds.length; i++) {
            vertexCount = Math.max(vertexCount, Math.max(sourceIds[i], targetIds[i]) + 1);
        }
        // The first pass counts the edges of each source so that each array is sized exactly.
        int[] outCounts = new int[vertexCount];
        for (int sourceId : sourceIds) {
            outCounts[sourceId]++;
        }
        outEdgeIds = new int[vertexCount][];
        for (int v = 0; v < vertexCount; v++) {
            outEdgeIds[v] = new int[outCounts[v]];
            // The counts are reset so they can serve as fill positions in the last pass, which
            // adds edges in id order. For example, sources {0, 1, 1} give vertex 1 the edges {1,
            // 2}.
            outCounts[v] = 0;
        }
        for (int edgeId = 0; edgeId < sourceIds.length; edgeId++) {
            int sourceId = sourceIds[edgeId];
            outEdgeIds[sourceId][outCounts[sourceId]++] = edgeId;
        }
    }

    int getEdgeCount() {
        return targetIds.length;
    }

    @Override
    int getVertexCount() {
        return outEdgeIds.length;
    }

    @Override
    int[] getOutEdgeIds(int vertexId) {
        // Hands out the internal array itself.
        return outEdgeIds[vertexId];
    }

    @Override
    int getTargetId(int edgeId) {
        return targetIds[edgeId];
    }

    @Override
    double getCost(int edgeId) {
        return costs[edgeId];
    }
}
