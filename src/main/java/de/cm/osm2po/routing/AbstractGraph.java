/*
 * Declares the four queries AbstractRouter needs to walk a graph. They are package-private, so
 * only classes in this package implement or call them.
 */
package de.cm.osm2po.routing;

/**
 * A directed graph as a router traverses it. Vertex ids run from 0 to getVertexCount() - 1 and
 * every edge has an id of its own.
 */
public abstract class AbstractGraph {

    abstract int getVertexCount();

    /**
     * The ids of the edges that leave the vertex; the caller must not change the array.
     */
    abstract int[] getOutEdgeIds(int vertexId);

    abstract int getTargetId(int edgeId);

    abstract double getCost(int edgeId);
}
