/*
 * Binds AbstractRouter to OverlayGraph: newRouter finds its (OverlayGraph, Log) constructor, and
 * getTargetCost, inherited from AbstractRouter, fulfils TargetCostsAware.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

/**
 * Routes between the vertices of an OverlayGraph, over base and extra edges alike.
 */
public class OverlayVertexRouter extends AbstractRouter<OverlayGraph> implements TargetCostsAware {

    /**
     * Called through AbstractRouter.newRouter.
     */
    public OverlayVertexRouter(OverlayGraph graph, Log log) {
        super(graph, log);
    }
}
