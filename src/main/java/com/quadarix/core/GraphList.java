/*
 * Wraps the routing graphs read from a JSON "graphs" field and finds one of them by id.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

class GraphList {

    @SerializedName("graphs")
    private final RoutingGraph[] graphs;

    GraphList(RoutingGraph[] graphs) {
        this.graphs = graphs;
    }

    RoutingGraph[] getGraphs() {
        return this.graphs;
    }

    /**
     * Returns the first graph whose id matches ignoring case, or null when none does.
     */
    RoutingGraph findGraph(String graphId) {
        for (RoutingGraph g : this.graphs) {
            if (g.getGraphId().equalsIgnoreCase(graphId)) {
                return g;
            }
        }
        return null;
    }
}
