/*
 * Bundles the cost limit and the target vertices read by AbstractRouter.traverse; the run ends
 * when every target is settled or the next vertex would cost more than maxCost.
 */
package de.cm.osm2po.routing;

/**
 * Limits of one traversal.
 */
public class RouterConstraints {

    /**
     * No vertex with a higher cost is settled.
     */
    public final double maxCost;

    /**
     * The traversal stops once all of these vertices are settled.
     */
    public final int[] targetIds;

    /**
     * @param maxCost   the highest cost a settled vertex may have
     * @param targetIds the vertices to settle
     */
    public RouterConstraints(double maxCost, int[] targetIds) {
        this.maxCost = maxCost;
        this.targetIds = targetIds;
    }
}
