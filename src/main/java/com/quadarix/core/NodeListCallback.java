/*
 * Receives loaded route edges and nodes together in one call.
 */
package com.quadarix.core;

import java.util.List;

interface NodeListCallback {
    void onNodesLoaded(List<RouteEdgeData> edges, List<MPNodeData> nodes);

}
