/*
 * Holds one routing-graph node: its id, its coordinate with floor index, wait time, attributes, a
 * visit counter, adjacency and edge lists, and restrictions. It can be built empty or from an
 * MINode, and can convert back to an MINode on demand. Equality depends on the node id alone.
 */
package com.quadarix.core;

import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MINode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MPNodeData {
    public int nodeId;
    public MPRouteCoordinate coordinate;
    public int waitTime;
    HashMap<String,String> attributes;
    int visits;

    public List<Integer> toNodesIds; // the adjacent node-ids which link with this node
    public List<Integer> viaEdgesIds; // the edge-ids which link the adjacent nodes with this node
    public List<RouteEdgeData> edgesList;
    public List<String> restrictions;
    public boolean allowPathOptimization;

    public MPNodeData () {
        toNodesIds = new ArrayList<>();
        viaEdgesIds = new ArrayList<>();
        edgesList = new ArrayList<>();
        restrictions = new ArrayList<>();
    }

    /**
     * Copies the position and uses the altitude as the floor index; the list fields are not
     * created here, so they stay null.
     */
    public MPNodeData(MINode node) {
        coordinate = new MPRouteCoordinate();
        coordinate.setLng(node.getPosition().getLng());
        coordinate.setLat(node.getPosition().getLat());
        coordinate.setFloorIndex(node.getAltitude());
        nodeId = node.getNodeId();
        allowPathOptimization = node.getAllowPathOptimization();
    }

    private MINode node;

    /**
     * Builds the MINode once from coordinate and caches it, returning null while coordinate is
     * null; later coordinate changes don't reach the cached node.
     */
    MINode getNode() {
        if (node == null) {
            if (coordinate != null) {
                node = new MINode(new MICoordinate(coordinate.getLat(), coordinate.getLng()), (float) coordinate.getFloorIndex(), nodeId, allowPathOptimization);
            }
        }
        return node;
    }
    boolean isVisited() {
        return visits != 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MPNodeData)) {
            return false;
        }

        MPNodeData rhs = (MPNodeData)obj;
        return nodeId == rhs.nodeId;
    }

    /**
     * Both tables map keys 0 to 3; they differ only in that keys 1 and 2 swap values.
     */
    final static HashMap<Integer,Integer> forwardFlags = new HashMap<>();
    final static HashMap<Integer,Integer> reverseFlags = new HashMap<>();

    static {
        forwardFlags.put(0,2);
        forwardFlags.put(1,8);
        forwardFlags.put(2,4);
        forwardFlags.put(3,16);
        reverseFlags.put(0,2);
        reverseFlags.put(1,4);
        reverseFlags.put(2,8);
        reverseFlags.put(3,16);
    }
}
