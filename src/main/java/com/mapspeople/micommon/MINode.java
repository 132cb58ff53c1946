package com.mapspeople.micommon;

/**
 * A node of the route graph. The altitude is the floor index.
 */
public final class MINode {

    private final MICoordinate position;
    /**
     * Floor index held as a float; route code compares it exactly, so nodes on one floor need
     * equal values.
     */
    private final float altitude;
    /**
     * -1 means no id; nodes are then matched by exact position and altitude.
     */
    private final int nodeId;
    private final boolean allowPathOptimization;

    public MINode(MICoordinate position, float altitude, int nodeId, boolean allowPathOptimization) {
        this.position = position;
        this.altitude = altitude;
        this.nodeId = nodeId;
        this.allowPathOptimization = allowPathOptimization;
    }

    public MICoordinate getPosition() {
        return position;
    }

    public float getAltitude() {
        return altitude;
    }

    public int getNodeId() {
        return nodeId;
    }

    /**
     * Whether an optimized path may skip this node.
     */
    public boolean getAllowPathOptimization() {
        return allowPathOptimization;
    }
}
