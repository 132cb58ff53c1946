/*
 * Computes least-cost routes over routing graphs. The static build step turns each RoutingGraph
 * from a GraphList into per-dataset arrays of node and edge records with two-way adjacency, then
 * sets a ready flag. Each instance then runs a Dijkstra-style search from one start node and keeps
 * each node's cost, predecessor and arriving edge, which reconstructPath and toEdges read back.
 * Node and edge IDs below a dataset's base counts come from the graph, and higher IDs from the
 * static caches of added nodes and edges.
 */
package com.quadarix.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

final class RouteGraph {

    /**
     * Added edges and nodes per dataset ID, keyed by IDs at or above the dataset's base edge and
     * node counts.
     */
    private final static HashMap<String, SparseArray<RouteEdgeData>> edgeCache = new HashMap<>();
    private final static HashMap<String, SparseArray<MPNodeData>> nodeCache = new HashMap<>();
    /**
     * Filled by build and keyed by graph ID: node arrays indexed by node ID, with null for any
     * node no edge touches, and edge arrays indexed by edge ID.
     */
    private static HashMap<String, MPNodeData[]> nodesByDataset;
    private static HashMap<String, RouteEdgeData[]> edgesByDataset;
    private static HashMap<String, List<MPNodeData>> nodeListsByDataset;
    private static GraphList graphProvider = null;
    /**
     * Set only at the end of build; until then the constructor searches nothing and
     * reconstructPath returns null.
     */
    private static boolean ready = false;
    /**
     * This instance's search state indexed by node ID; it stays null when the constructor had no
     * dataset to search.
     */
    private SearchNode[] nodes = null;
    private int startNodeId = -1;

    /**
     * The search runs at construction: start is the node ID to route from, mapId picks the
     * dataset, stairs decides which penalty set applies and userRoles feeds the restriction
     * checks. Nothing is searched before build, for an unknown mapId or with no provider.
     */
    RouteGraph(int start, String mapId, List<String> stairs, List<String> userRoles) {
        GraphList provider = graphProvider;
        if (ready && nodesByDataset.containsKey(mapId) && provider != null) {
            RouteEdgeData[] edgeData = edgesByDataset.get(mapId);
            MPNodeData[] nodeData = nodesByDataset.get(mapId);

            SparseArray<RouteEdgeData> edges = edgeCache.get(mapId);
            SparseArray<MPNodeData> nodes = nodeCache.get(mapId);

            int nodeCount = nodeData.length;
            int edgeCount = edgeData.length;
            // Slots cover the base nodes plus one per added node, so added node IDs must run on
            // directly from nodeCount to be reachable.
            int totNodes = nodeData.length + (nodes == null ? 0 : nodes.size());

            SearchNode[] searchNodes = new SearchNode[totNodes];
            RoutingGraph queryGraph = provider.findGraph(mapId);

            PriorityQueue<SearchNode> openSet = new PriorityQueue<>(128, (o1, o2) -> Double.compare(o1.cost, o2.cost));

            this.nodes = searchNodes;
            this.startNodeId = start;
            for (int i = 0; i < totNodes; i++) {
                searchNodes[i] = new SearchNode();
                searchNodes[i].index     = i;
                searchNodes[i].startNode = getNode(nodeData, nodes, nodeCount, i);
            }

            // When stairs names steps, ladder or escalator, those edge types get a 300 penalty;
            // otherwise wheelchair lift and ramp edges get it instead.
            boolean treatLikeStairs = (stairs.contains("steps") || stairs.contains("ladder") || stairs.contains("escalator"));

            //initalize the starting node
            SearchNode startNode = searchNodes[start];
            startNode.cost = 0;

            openSet.add(startNode);

            // At most one poll per node; the loop ends early when the heap empties or the cheapest
            // polled node still has cost Double.MAX_VALUE.
            for (int i = 0; i < totNodes; i++) {
                if (openSet.size() == 0) {
                    break;
                }

                SearchNode selectedNode = openSet.poll();

                int index = selectedNode != null ? selectedNode.index : -1;

                if (index < 0 || searchNodes[index].cost == Double.MAX_VALUE) {
                    break;
                }

                searchNodes[index].closed = true;

                MPNodeData current = getNode(nodeData, nodes, nodeCount, index);
                if (current != null) {
                    for (int j = 0, l = current.toNodesIds.size(); j < l; j++) {
                        int neighborId = current.toNodesIds.get(j);
                        int edgeId = current.viaEdgesIds.get(j);

                        final SearchNode neighbor = searchNodes[neighborId];

                        // A neighbour restricted for these roles is closed so it is never relaxed,
                        // while a restricted edge is only skipped and its far node may still be
                        // reached another way.
                        if (isNodeBlocked(neighbor.index, userRoles, queryGraph, nodeCount)) {
                            neighbor.closed = true;
                        }

                        if (isEdgeBlocked(edgeId, userRoles, queryGraph, edgeCount)) {
                            continue;
                        }

                        double edgeLength = getEdgeLength(edgeId, queryGraph, edgeCount, edges);

                        String edgeType = getEdgeType(edgeId, queryGraph, edgeCount, edges);
                        double speed = MPHighway.toSpeed(getEdgeType(edgeId, queryGraph, edgeCount, edges));

                        // Base cost is edge length over the speed MPHighway gives its highway
                        // type; a gate barrier on the neighbour adds 2, gateElevator adds 20, the
                        // stair or wheelchair penalty adds 300 and a positive edge-plus-neighbour
                        // wait adds that sum. Example: length 12 at speed 1.5 gives 8, a gate
                        // makes 10 and a wait of 5 makes 15.
                        double nodeCost = edgeLength / (speed * 1.0);

                        int weight = getEdgeWeight(edgeId, queryGraph, edgeCount, edges) + getNodeWaitTime(neighborId, queryGraph, nodeCount, nodes);

                        String nodeType = getEdgeKind(neighborId, queryGraph, nodeCount);
                        if (nodeType.equals("gate")) {
                            nodeCost += 2;
                        } else if (nodeType.equals("gateElevator")) {
                            nodeCost += 20;
                        }

                        if (treatLikeStairs && (edgeType.equals("steps") || edgeType.equals("ladder") || edgeType.equals("escalator"))) {
                            nodeCost += 300;
                        }

                        if (!treatLikeStairs && (edgeType.equals("wheelchairlift") || edgeType.equals("wheelchairramp"))) {
                            nodeCost += 300;
                        }

                        if (weight > 0) {
                            nodeCost += (double) weight;
                        }

                        // A cheaper total records the polled node as predecessor in endNode and
                        // the edge taken, which reconstructPath and toEdges read later.
                        if (!neighbor.closed) {
                            if (neighbor.cost > selectedNode.cost + nodeCost) {
                                neighbor.cost     = selectedNode.cost + nodeCost;
                                neighbor.endNode  = getNode(nodeData, nodes, nodeCount, index);
                                neighbor.edge     = getEdge(edgeData, edges, edgeCount, edgeId);

                                // Re-queues the node so the heap reflects its new cost without
                                // queueing it twice.
                                openSet.remove(neighbor);
                                openSet.add(neighbor);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each lookup helper reads from the RoutingGraph for IDs under the base count and from the
     * added-edge or added-node cache for higher IDs.
     */
    private String getEdgeType(int id, RoutingGraph rg, int egc, SparseArray<RouteEdgeData> edges) {
        return (id >=  egc ? edges.get(id).highwayType : rg.getEdgeHighway(id));
    }

    private int getEdgeWeight(int id, RoutingGraph rg, int egc, SparseArray<RouteEdgeData> edges) {
        return (id >=  egc ? edges.get(id).waitTime : rg.getEdgeWaitTime(id));
    }

    private int getNodeWaitTime(int id, RoutingGraph rg, int ngc, SparseArray<MPNodeData> nodes) {
        return (id >= ngc ? nodes.get(id).waitTime : rg.getNodeWaitTime(id));
    }

    /**
     * Flattens each graph from the provider into node and edge records keyed by graph ID,
     * replacing the earlier result maps, and sets ready when done; with no graphs the maps stay
     * empty but ready still becomes true.
     */
    public static void build(GraphList provider) {
        graphProvider = provider;
        RoutingGraph[] graphs = provider.getGraphs();

        int graphCount = (graphs != null ? graphs.length : 0);
        nodesByDataset  = new HashMap<>(graphCount);
        edgesByDataset  = new HashMap<>(graphCount);
        nodeListsByDataset = new HashMap<>();

        if (graphs != null) {
            for (RoutingGraph graph : Collections.synchronizedList(Arrays.asList(graphs))) {
                MPNodeData[] nodes = new MPNodeData[graph.getNodeData().length];
                RouteEdgeData[] edges = new RouteEdgeData[graph.getEdgeData().length];

                ArrayList<MPNodeData> venueNodes = new ArrayList<>();

                // Each edge record copies context, distance, highway type and wait time; its tags
                // come from the graph's restriction map, built once from edgeAccess and stored on
                // the graph for reuse.
                for (int i = 0, l = graph.getEdgeData().length; i < l; i++) {
                    int[] edgeNodes = graph.getEdgeNodes(i);
                    edges[i] = new RouteEdgeData();
                    edges[i].nodes = new MPNodeData[edgeNodes.length];

                    edges[i].index = i;
                    edges[i].context = graph.getEdgeContext(i);
                    List<String> edgeTags = null;
                    AccessEntry[] accessEntries = graph.edgeAccess;
                    if (accessEntries != null) {
                        if (graph.edgeRestrictions == null) {
                            graph.edgeRestrictions = graph.buildRestrictionMap(accessEntries);
                        }
                        Map<Integer, List<String>> edgeRestrictions = graph.edgeRestrictions;
                        edgeTags = (edgeRestrictions != null ? edgeRestrictions.get(i) : null);
                    }
                    edges[i].tags = edgeTags;
                    edges[i].distance = graph.getEdgeDistance(i);
                    edges[i].highwayType = graph.getEdgeHighway(i);
                    edges[i].waitTime = graph.getEdgeWaitTime(i);

                    // An edge with k nodes yields k-1 links, each added in both directions with
                    // the edge ID. Example: edge 7 over nodes [2, 5, 9] links 2-5 and 5-9, so node
                    // 5 ends with toNodesIds [2, 9], viaEdgesIds [7, 7] and edge 7 twice in
                    // edgesList.
                    for (int j = 0, eL = edgeNodes.length - 1; j < eL; j++) {
                        MPNodeData n1, n2;

                        int n1Index = edgeNodes[j];
                        int n2Index = edgeNodes[j + 1];

                        // Pairs with an index past the node array are skipped.
                        if (n1Index > nodes.length - 1 || n2Index > nodes.length - 1) {
                            continue;
                        }

                        // A node met again is reused, so its adjacency builds up across edges
                        // while its other fields are set again from the graph.
                        n1 = nodes[n1Index];

                        if (n1 == null) {
                            n1 = new MPNodeData();
                            nodes[n1Index] = n1;
                        }

                        n1.nodeId = n1Index;
                        graph.getNodeBoundaryName(n1Index);
                        n1.visits = graph.getNodeBoundary(n1Index);
                        n1.restrictions = graph.getNodeRestrictions(n1Index);
                        n1.waitTime = graph.getNodeWaitTime(n1Index);
                        n1.coordinate = graph.getNodeCoordinate(n1Index);
                        n1.allowPathOptimization = graph.isMutableNode(n1Index);
                        n1.toNodesIds.add(n2Index);
                        n1.viaEdgesIds.add(i);

                        // Visited nodes also get their labels and join the dataset's node list
                        // once.
                        if (n1.isVisited()) {
                            n1.attributes = graph.getNodeLabels(n1Index);
                            if (!venueNodes.contains(n1)) {
                                venueNodes.add(n1);
                            }
                        }

                        edges[i].nodes[j] = n1;

                        n2 = nodes[n2Index];

                        if (n2 == null) {
                            n2 = new MPNodeData();
                            nodes[n2Index] = n2;
                        }

                        n2.nodeId = n2Index;
                        graph.getNodeBoundaryName(n2Index);
                        n2.visits = graph.getNodeBoundary(n2Index);
                        n2.restrictions = graph.getNodeRestrictions(n2Index);
                        n2.waitTime = graph.getNodeWaitTime(n2Index);
                        n2.coordinate = graph.getNodeCoordinate(n2Index);
                        n2.allowPathOptimization = graph.isMutableNode(n2Index);
                        n2.toNodesIds.add(n1Index);
                        n2.viaEdgesIds.add(i);

                        if (n2.isVisited()) {
                            n2.attributes = graph.getNodeLabels(n2Index);
                            if (!venueNodes.contains(n2)) {
                                venueNodes.add(n2);
                            }
                        }

                        edges[i].nodes[j + 1] = n2;

                        n1.edgesList.add(edges[i]);
                        n2.edgesList.add(edges[i]);
                    }
                }

                nodeListsByDataset.put(graph.getGraphId(), venueNodes);
                nodesByDataset.put(graph.getGraphId(), nodes);
                edgesByDataset.put(graph.getGraphId(), edges);
            }
        }

        ready = true;
    }

    /**
     * Added nodes never count as restricted.
     */
    private boolean isNodeBlocked(int id, List<String> userRoles, RoutingGraph rg, int ngc) {
        return (id >= ngc ? false : rg.isNodeRestricted(id, userRoles));
    }

    static HashMap<String, MPNodeData[]> getNodesByDataset() {
        return RouteGraph.nodesByDataset;
    }

    /**
     * Returns the visited nodes collected by build for mapId, or null for an unknown mapId.
     */
    static List<MPNodeData> getNodeList(String mapId) {
        return RouteGraph.nodeListsByDataset.get(mapId);
    }

    private MPNodeData getNode(MPNodeData[] nodes, SparseArray<MPNodeData> addedNodes, int nc, int id) {
        return (id >= nc ? addedNodes.get(id) : nodes[id]);
    }

    private RouteEdgeData getEdge(RouteEdgeData[] edges, SparseArray<RouteEdgeData> addedEdges, int ec, int id) {
        return (id >= ec ? addedEdges.get(id) : edges[id]);
    }

    /**
     * Returns the graph's barrier value for a node ID, or an empty string for an added node.
     */
    private String getEdgeKind(int id, RoutingGraph rg, int ngc) {
        return (id >= ngc ? "" : rg.getNodeBarrier(id));
    }

    private double getEdgeLength(int id, RoutingGraph rg, int egc, SparseArray<RouteEdgeData> edges) {
        return (id >= egc ? edges.get(id).distance : rg.getEdgeDistance(id));
    }

    /**
     * Added edges never count as restricted.
     */
    private boolean isEdgeBlocked(int id, List<String> userRoles, RoutingGraph rg, int egc) {
        return (id >= egc ? false : rg.isEdgeRestricted(id, userRoles));
    }

    /**
     * Maps a path of n nodes to its n-1 arriving edges, using the edge this search recorded for
     * each node after the first; [A, B, C] gives [edge into B, edge into C] and an empty path
     * gives an empty list. The path must come from this instance's search.
     */
    List<RouteEdgeData> toEdges(List<MPNodeData> path) {
        List<RouteEdgeData> edges;
        if (path.size() != 0) {
            edges = new ArrayList<>(path.size() -1);
            SearchNode[] nodes = this.nodes;
            for (int i = path.size() -1; i != 0; --i) {
                MPNodeData n = path.get(i);
                edges.add(0, nodes[n.nodeId].edge);
            }
        } else {
            edges = new ArrayList<>(0);
        }

        return edges;
    }

    /**
     * Walks endNode predecessors back from end until it meets the start ID, then prepends the
     * start node; with start 0 and end 7 reached via 4 it gives [0, 4, 7]. Returns null when no
     * search ran or the chain hits a null predecessor.
     */
    List<MPNodeData> reconstructPath(int end) {
        final ArrayList<MPNodeData> path = new ArrayList<>();
        MPNodeData pointer;

        SearchNode[] searchNodes = this.nodes;
        if (searchNodes == null) {
            return null;
        }

        pointer = searchNodes[end].startNode;
        path.add(0, pointer);

        while (pointer != null && pointer.nodeId != startNodeId && pointer.nodeId >= 0) {
            SearchNode searchNode = searchNodes[pointer.nodeId];
            // Skips the end node, which was added first, when the loop meets it again.
            if (path.size() == 0 || (path.get(path.size() -1).nodeId != pointer.nodeId && pointer.nodeId >= 0)) {
                path.add(0, pointer);
            }
            pointer = searchNode.endNode;
        }

        if (pointer != null) {
            pointer = searchNodes[startNodeId].startNode;
            path.add(0, pointer);
        } else {
            return null;
        }

        return path;
    }
}
