/*
 * Holds one routing edge between two nodes, with its cost data and tags, and converts to and from
 * the MIEdge type. Node 0 is the start and node 1 the end. distance is kept at one thousandth of
 * the MIEdge value and scaled back by 1000 in toEdge, e.g. 2500 becomes 2.5 and then 2500 again.
 * The MIEdge built by toEdge is cached, and a copy shares that cache and the node objects.
 */
package com.quadarix.core;

import androidx.annotation.Nullable;

import com.mapspeople.micommon.MIEdge;
import com.mapspeople.micommon.MIHighwayType;
import com.mapspeople.micommon.MINode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds (references to) mpnodedata that makes up the edge.
 */
class RouteEdgeData
{
    int waitTime;
    int index;
    float distance;
    String context;
    String highwayType;
    List<String> tags;
    MPNodeData[] nodes;
    /**
     * Built once by toEdge and then returned as is, so later field changes are not reflected in
     * it.
     */
    private MIEdge edge;


    RouteEdgeData() {

        super();
        tags = new ArrayList<>();
        nodes = new MPNodeData[2];
        waitTime = 0;
    }


    MPNodeData nearestNode(final MPPoint position) {

        if (nodes == null) {
            return null;
        }
        MPNodeData retNode = null;
        double currentDistance = Double.MAX_VALUE;
        // Any node without a coordinate makes the result null; otherwise the node closest by
        // haversine distance wins, and the first one wins a tie.
        for (final MPNodeData node : nodes) {
            if (node.coordinate == null) {
                return null;
            }
            final double distance = GeoMath.haversineDistance(node.coordinate.getLatLng(), position.getLatLng());
            if (distance < currentDistance) {
                currentDistance = distance;
                retNode = node;
            }
        }
        return retNode;
    }


    @Nullable
    public MPNodeData startNode() {
        // Both startNode and endNode need at least two array entries.
        if (nodes != null && nodes.length >= 2) {
            return nodes[0];
        }
        return null;
    }


    @Nullable
    public MPNodeData endNode() {
        if (nodes != null && nodes.length >= 2) {
            return nodes[1];
        }
        return null;
    }

    public MIEdge toEdge()
    {
        if (edge == null) {
            // The cast truncates, so a stored 2.4999 gives 2499.
            final int dist = (int) (distance * 1000.0);
            final MINode startNode = startNode().getNode();
            final MINode endNode = endNode().getNode();
            MIHighwayType ht;
            // Matching uses root-locale lowercase so the result does not depend on the device
            // language; unknown values become UNCLASSIFIED.
            switch (highwayType.toLowerCase(Locale.ROOT)) {
                case "unclassified":
                    ht = MIHighwayType.UNCLASSIFIED;
                    break;
                case "residential":
                    ht = MIHighwayType.RESIDENTIAL;
                    break;
                case "service":
                    ht = MIHighwayType.SERVICE;
                    break;
                case "footway":
                    ht = MIHighwayType.FOOTWAY;
                    break;
                default:
                    ht = MIHighwayType.UNCLASSIFIED;
                    break;
                case "ramp":
                    ht = MIHighwayType.RAMP;
                    break;
                case "steps":
                    ht = MIHighwayType.STEPS;
                    break;
                case "elevator":
                    ht = MIHighwayType.ELEVATOR;
                    break;
                case "escalator":
                    ht = MIHighwayType.ESCALATOR;
                    break;
                case "travelator":
                    ht = MIHighwayType.TRAVELATOR;
                    break;
                case "wheelchairramp":
                    ht = MIHighwayType.WHEELCHAIRRAMP;
                    break;
                case "wheelchairlift":
                    ht = MIHighwayType.WHEELCHAIRLIFT;
                    break;
                case "ladder":
                    ht = MIHighwayType.LADDER;
                    break;
            }
            edge = new MIEdge(startNode, endNode, ht, dist, context, waitTime);
        }
        return edge;
    }


    RouteEdgeData(RouteEdgeData clone)
    {
        super();
        this.tags = new ArrayList<>();
        this.nodes = new MPNodeData[2];
        // A copy gets index -1 rather than the source's index.
        this.index = -1;
        this.distance = clone.distance;
        this.context = clone.context;
        this.highwayType = clone.highwayType;
        this.waitTime = clone.waitTime;
        this.edge = clone.edge;
        if (clone.tags != null) {
            this.tags.addAll(clone.tags);
        }
        // Array clone is shallow: the copy gets its own array but shares the MPNodeData objects.
        this.nodes = clone.nodes.clone();
    }


    public RouteEdgeData(MIEdge edge) {
        super();
        final MIEdge ed = edge;
        nodes = new MPNodeData[]{new MPNodeData(ed.getU()), new MPNodeData(ed.getV())};
        context = ed.getContext();
        waitTime = ed.getWaittime();
        // The highway type's string form is lowercased so that toEdge's switch can map it back.
        highwayType = ed.getHighwayType().toString().toLowerCase(Locale.ROOT);
        distance = ed.getDistance() * 0.001f;

    }
}
