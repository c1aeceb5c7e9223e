package de.cm.osm2po.routing;

/**
 * A router that tells the costs of the paths it found.
 */
public interface TargetCostsAware {

    /**
     * @param vertexId the vertex to ask for
     * @return the cost of the last traversal's path to the vertex
     */
    double getTargetCost(int vertexId);
}
