/*
 * Computes single-source shortest paths with Dijkstra's algorithm over any AbstractGraph and keeps
 * the result in four per-vertex arrays, sized once from the graph's vertex count. traverse resets
 * and fills these arrays, and isVisited, makePath and getTargetCost then read the last run, so
 * each new traverse replaces what callers read before. newRouter builds a concrete subclass
 * through its (graph, Log) constructor by reflection.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Shortest paths (Dijkstra) from one source vertex over the directed edges of a graph. A router
 * is made once per graph and traversed many times; each traversal forgets the one before.
 */
public abstract class AbstractRouter<G extends AbstractGraph> {

    private final G graph;
    protected final Log log;

    /**
     * Best cost found so far for each vertex, infinite until the vertex is reached. A value is
     * final only where visited is set, because a run can stop with vertices reached but not yet
     * settled.
     */
    private final double[] costs;
    /**
     * The edge entering each vertex on its best path. -1 marks the source and every unreached
     * vertex, and makePath stops there.
     */
    private final int[] viaEdgeIds;
    /**
     * Never reset between runs; it is only read where viaEdgeIds is set, so stale entries from an
     * earlier run are never followed.
     */
    private final int[] previousIds;
    private final boolean[] visited;

    protected AbstractRouter(G graph, Log log) {
        this.graph = graph;
        this.log = log;
        int n = graph.getVertexCount();
        costs = new double[n];
        viaEdgeIds = new int[n];
        previousIds = new int[n];
        visited = new boolean[n];
    }

    /**
     * Makes a router of the given class on the given graph. The class needs a public constructor
     * taking the graph and a Log.
     *
     * @param routerClass the router class
     * @param graph       the graph to traverse
     * @param log         the log
     * @return the new router
     * @throws ReflectiveOperationException if the class has no such constructor or it fails
     */
    public static <G extends AbstractGraph, R extends AbstractRouter<G>> R newRouter(Class<R> routerClass, G graph, Log log) throws ReflectiveOperationException {
        // getConstructors lists public constructors only. The first one with exactly two
        // parameters, where the first accepts this graph's class and the second is exactly Log, is
        // used.
        for (Constructor<?> constructor : routerClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == 2 && types[0].isInstance(graph) && types[1] == Log.class) {
                // An exception thrown inside the constructor surfaces as
                // InvocationTargetException, which is a ReflectiveOperationException.
                return routerClass.cast(constructor.newInstance(graph, log));
            }
        }
        throw new NoSuchMethodException(routerClass.getName() + "(" + graph.getClass().getName() + ", Log)");
    }

    /**
     * Settles the vertices in order of their cost from the source, none above the constraints'
     * maxCost, and stops once every target id is settled.
     *
     * @param sourceId    the vertex to start at
     * @param constraints the cost limit and the target ids
     * @param params      the traversal's settings
     */
    public void traverse(int sourceId, RouterConstraints constraints, RouterParameters params) {
        // Every run starts from scratch, so costs and via edges from the previous run cannot leak
        // into this one.
        Arrays.fill(costs, Double.POSITIVE_INFINITY);
        Arrays.fill(viaEdgeIds, -1);
        Arrays.fill(visited, false);

        // Duplicate target ids are counted once. For example, {2, 2, 5} leaves targetsLeft at 2,
        // so the loop can still end once both vertices are settled.
        boolean[] isTarget = new boolean[costs.length];
        int targetsLeft = 0;
        for (int targetId : constraints.targetIds) {
            if (!isTarget[targetId]) {
                isTarget[targetId] = true;
                targetsLeft++;
            }
        }

        // An improved cost pushes a new entry instead of updating the old one; the visited check
        // below drops the outdated entries.
        PriorityQueue<QueueEntry> queue = new PriorityQueue<>();
        costs[sourceId] = 0d;
        queue.add(new QueueEntry(sourceId, 0d));
        // With no target ids, targetsLeft is 0 and the loop never runs, so not even the source is
        // settled. When some target cannot be reached, the run ends once the queue is empty.
        while (targetsLeft > 0 && !queue.isEmpty()) {
            QueueEntry entry = queue.poll();
            int vertexId = entry.vertexId;
            if (visited[vertexId]) {
                continue; // an outdated entry, the vertex was settled cheaper
            }
            // With non-negative edge costs, entries leave the queue in rising cost order. The
            // first entry above maxCost therefore means every later one is above it too, so the
            // whole run can stop.
            if (entry.cost > constraints.maxCost) {
                break;
            }
            visited[vertexId] = true;
            // A source that is also a target is counted here like any other target.
            if (isTarget[vertexId]) {
                targetsLeft--;
            }
            for (int edgeId : graph.getOutEdgeIds(vertexId)) {
                int targetId = graph.getTargetId(edgeId);
                double cost = entry.cost + graph.getCost(edgeId);
                // Only a strictly cheaper cost replaces the old one, so on equal costs the first
                // path found keeps its edge. A vertex beyond maxCost can still get a tentative
                // cost here without being settled.
                if (cost < costs[targetId]) {
                    costs[targetId] = cost;
                    viaEdgeIds[targetId] = edgeId;
                    previousIds[targetId] = vertexId;
                    queue.add(new QueueEntry(targetId, cost));
                }
            }
        }
    }

    /**
     * @param vertexId the vertex to ask for
     * @return true, if the last traversal settled the vertex
     */
    public boolean isVisited(int vertexId) {
        return visited[vertexId];
    }

    /**
     * @param vertexId a vertex the last traversal settled
     * @return the ids of the edges from the source to the vertex, in travel order
     */
    public int[] makePath(int vertexId) {
        // Two walks back along previousIds: the first counts the edges, the second fills the array
        // from its end, which gives travel order without reversing. The source gets an empty path.
        int n = 0;
        for (int v = vertexId; viaEdgeIds[v] >= 0; v = previousIds[v]) {
            n++;
        }
        int[] path = new int[n];
        for (int v = vertexId; viaEdgeIds[v] >= 0; v = previousIds[v]) {
            path[--n] = viaEdgeIds[v];
        }
        return path;
    }

    /**
     * Serves TargetCostsAware for the subclasses that declare it.
     *
     * @param vertexId the vertex to ask for
     * @return the cost of the last traversal's path to the vertex, infinite if it was not reached
     */
    public double getTargetCost(int vertexId) {
        // Also returns the tentative cost of a vertex that was reached but not settled; isVisited
        // tells which values are final.
        return costs[vertexId];
    }

    /**
     * Ordered by cost alone, so entries with equal cost come out in no fixed order.
     */
    private static final class QueueEntry implements Comparable<QueueEntry> {

        final int vertexId;
        final double cost;

        QueueEntry(int vertexId, double cost) {
            this.vertexId = vertexId;
            this.cost = cost;
        }

        @Override
        public int compareTo(QueueEntry other) {
            return Double.compare(cost, other.cost);
        }
    }
}
