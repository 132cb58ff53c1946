package com.quadarix.core;

/**
 * Mutable search record: index -1 and cost Double.MAX_VALUE until set.
 */
class SearchNode {
    int index = -1;
    double cost = Double.MAX_VALUE;
    boolean closed = false;

    MPNodeData startNode;
    MPNodeData endNode;
    RouteEdgeData edge;
}
