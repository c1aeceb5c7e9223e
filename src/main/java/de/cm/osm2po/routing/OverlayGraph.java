/*
 * Presents a base Graph and a second Graph of extra edges as one AbstractGraph. Edge ids below the
 * base's edge count are answered by the base, and higher ids by the extra graph after subtracting
 * that count. A vertex's outgoing edges combine both graphs, so a router sees a single graph and
 * the base is never rebuilt.
 */
package de.cm.osm2po.routing;

import java.util.Arrays;

/**
 * Extra edges laid over a base graph, which stays unchanged. The extra edges get the ids that
 * follow the base's, and their vertex ids may go past the base's.
 */
public class OverlayGraph extends AbstractGraph {

    private final Graph base;
    private final Graph overlay;

    /**
     * @param base      the graph to lay the extra edges over
     * @param sourceIds the vertex each extra edge leaves
     * @param targetIds the vertex each extra edge enters
     * @param costs     the non-negative cost of each extra edge
     */
    public OverlayGraph(Graph base, int[] sourceIds, int[] targetIds, double[] costs) {
        this.base = base;
        this.overlay = new Graph(sourceIds, targetIds, costs);
    }

    @Override
    int getVertexCount() {
        // For example, base vertices 0 to 2 plus an extra edge into 3 give 4 vertices.
        return Math.max(base.getVertexCount(), overlay.getVertexCount());
    }

    @Override
    int[] getOutEdgeIds(int vertexId) {
        // Vertices past the base's range have no base edges.
        int[] baseIds = vertexId < base.getVertexCount() ? base.getOutEdgeIds(vertexId) : new int[0];
        if (vertexId >= overlay.getVertexCount()) {
            return baseIds;
        }
        int[] overlayIds = overlay.getOutEdgeIds(vertexId);
        // Base edges come first, then the extra ones shifted by the base's edge count; with 4 base
        // edges, the first extra edge gets id 4. A new array is built on every call that includes
        // extra edges.
        int[] ids = Arrays.copyOf(baseIds, baseIds.length + overlayIds.length);
        for (int i = 0; i < overlayIds.length; i++) {
            ids[baseIds.length + i] = base.getEdgeCount() + overlayIds[i];
        }
        return ids;
    }

    @Override
    int getTargetId(int edgeId) {
        int baseEdgeCount = base.getEdgeCount();
        // The same split as in getOutEdgeIds, so every id handed out there resolves back to the
        // graph it came from.
        return edgeId < baseEdgeCount ? base.getTargetId(edgeId) : overlay.getTargetId(edgeId - baseEdgeCount);
    }

    @Override
    double getCost(int edgeId) {
        int baseEdgeCount = base.getEdgeCount();
        return edgeId < baseEdgeCount ? base.getCost(edgeId) : overlay.getCost(edgeId - baseEdgeCount);
    }
}
