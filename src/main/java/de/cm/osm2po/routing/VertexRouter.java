/*
 * Binds AbstractRouter to Graph so that newRouter can build it from a plain Graph and a Log.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

/**
 * Routes between the vertices of a Graph.
 */
public class VertexRouter extends AbstractRouter<Graph> implements TargetCostsAware {

    /**
     * Called through AbstractRouter.newRouter.
     */
    public VertexRouter(Graph graph, Log log) {
        super(graph, log);
    }
}
