/*
 * Turns a start and an end point into an MPRoute on a background task and delivers it to a
 * listener. Without a travel mode it returns one straight step. Otherwise it snaps each point to
 * its nearest graph edge and searches a node path between those edges' nearest nodes. It then
 * splices partial edges onto both ends, so the route starts and ends at the points' projections,
 * and passes the lists to RouteSolver. buildRoute then cuts edges into steps at turns and highway
 * or context changes, and groups steps into legs; graph and network are kept from their first
 * assignment.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings("ConstantConditions")
final class RouteCalculator {

    /**
     * Only assigned while still null, so once a graph is set, later setGraph calls are ignored.
     */
    private GraphList graph;
    private NetworkConfig network;
    /**
     * Read once in the constructor; their keys narrow the nearest-edge lookup and the path search.
     */
    private final List<MPUserRole> userRoles;
    /**
     * Grows through addFilter, duplicates included, and is handed to every RouteGraph built for a
     * request.
     */
    private final List<String> filters;
    /**
     * Holds the graph list and the RouteGraph of the latest search, which buildRoute falls back on
     * when the solver returns no edges.
     */
    private final GraphHolder graphHolder;
    private OnRouteResultListener routeListener;
    /**
     * Used only by calculateDefaultRoute, the path taken when calculateRoute gets a null mode;
     * routed requests use the mode argument instead.
     */
    private String travelMode = "WALKING";

    RouteCalculator() {
        userRoles = QuadaRix.getAppliedUserRoles();
        filters = new ArrayList<>();
        graphHolder = new GraphHolder();
    }

    /**
     * Shares the first graph with graphHolder and passes it to RouteGraph.build; later calls
     * neither replace nor rebuild it.
     */
    void setGraph(GraphList graph) {
        if (this.graph==null) {
            this.graph = graph;
            this.graphHolder.graphList = graph;
            RouteGraph.build(graph);
        }
    }

    public void setTravelMode (final String travelMode) {
        this.travelMode = travelMode;
    }

    /**
     * Like setGraph, keeps only the first network, which is later passed to RouteSolver.optimize.
     */
    void setNetwork(NetworkConfig network) {
        if (this.network == null) {
            this.network = network;
        }
    }

    /**
     * The listener is read when the background task runs or reports, not when calculateRoute is
     * called.
     */
    public void setRouteListener(OnRouteResultListener listener) {
        this.routeListener = listener;
    }

    public void addFilter(String filter) {
        this.filters.add(filter);
    }

    /**
     * Returns at once; the work runs through TaskExecutor and its outcome reaches routeListener.
     */
    public void calculateRoute(MPPoint startPoint, MPPoint endPoint, String travelMode) {
        TaskExecutor.execute(() -> calculateRouteLocally(travelMode, startPoint, endPoint));
    }

    private void calculateRouteLocally(String travelMode, MPPoint startPoint, MPPoint endPoint) {

        // A null mode skips the graph and reports a straight start-to-end route built with the
        // travelMode field rather than this argument, and only when a listener is set.
        if (travelMode == null) {
            ArrayList<MPPoint> points = new ArrayList<>(2);
            points.add(startPoint);
            points.add(endPoint);
            if (this.routeListener != null) {
                final MPRoute route = calculateDefaultRoute(points);
                this.routeListener.onRouteResult(route, null);
            }
        } else {
            List<String> mpUserRoleList = null;
            // Role keys are gathered only for a non-empty role list, so a missing or empty list
            // reaches the search as null.
            if (this.userRoles != null && this.userRoles.size() > 0) {
                mpUserRoleList = new ArrayList<>();
                for (final MPUserRole userRole : this.userRoles) {
                    mpUserRoleList.add(userRole.getKey());
                }
            }
            // Copied into a final local so the lambda below can capture it.
            final List<String> userRolesFinal = mpUserRoleList;
            computeRoute(startPoint, endPoint, travelMode, userRolesFinal, (route, error) -> {
                // Every early exit in computeRoute and the call from buildRoute pass a null error,
                // so a route that could not be built reaches the listener as MIError 3005.
                if (routeListener != null && error == null) {
                    if (route != null) {
                        routeListener.onRouteResult(route, null);
                    } else {
                        routeListener.onRouteResult(null, new MIError(3005));
                    }
                }
            });
        }
    }

    /**
     * Builds the node and edge lists for one request and hands them to the solver; every early
     * exit calls back with (null, null), and both lists are edited in place by the splicing below
     * before optimization.
     */
    private void computeRoute(final MPPoint startPoint, final MPPoint endPoint, final String travelMode,
                              final List<String> mpUserRoles, final OnResultAndDataReadyListener<MPRoute> callback) {

        // Each point snaps to the nearest edge usable for this mode and these roles; if either
        // point has none, no route is attempted.
        RouteEdgeData startEdge = graphHolder.findNearestEdge(startPoint, travelMode, mpUserRoles);
        RouteEdgeData endEdge = graphHolder.findNearestEdge(endPoint, travelMode, mpUserRoles);

        if (startEdge == null || endEdge == null) {
            callback.onResult(null, null);
            return;
        }

        // The search runs between graph nodes, so each point is represented by the nearest node of
        // its snapped edge.
        final MPNodeData startNodeData = startEdge.nearestNode(startPoint);
        final MPNodeData endNodeData = endEdge.nearestNode(endPoint);

        // A new RouteGraph rooted at the start node is built per request and stored in
        // graphHolder, replacing the previous one; a null node chain ends the request.
        graphHolder.pathFinder = new RouteGraph(startNodeData.nodeId, travelMode, filters, mpUserRoles);
        final List<MPNodeData> nodes = graphHolder.pathFinder.reconstructPath(endNodeData.nodeId);

        if (nodes == null) {
            callback.onResult(null, null);
            return;
        }

        // pathFinder was assigned just above, so this effectively tests for an empty node list,
        // which gives no edges and ends the request.
        final List<RouteEdgeData> edges = (graphHolder.pathFinder != null && !nodes.isEmpty())
                ? graphHolder.pathFinder.toEdges(nodes) : null;

        if (edges == null || edges.isEmpty()) {
            callback.onResult(null, null);
            return;
        }

        final MPRouteCoordinate firstPoseWp = new MPRouteCoordinate();
        final MPRouteCoordinate lastPoseWp = new MPRouteCoordinate();
        float startDist = 0.0f;
        float endDist = 0.0f;

        // Splices the start projection onto the front of both lists and returns its distance to
        // the start node; see ilLocation.
        startDist =ilLocation(startPoint, startEdge, firstPoseWp, nodes, startDist, startNodeData, edges);

        // Rechecked here because ilLocation leaves the lists untouched when the first edge is
        // null.
        if (edges.get(0) == null) {
            callback.onResult(null, null);
            return;
        }

        // Compute the location from endLocation to the end of the nearest edge
        MPLatLng endEdgeStart = endEdge.startNode().coordinate.getLatLng();
        MPLatLng endEdgeEnd = endEdge.endNode().coordinate.getLatLng();
        // The end point is projected onto its snapped edge, and the resulting coordinate takes the
        // end node's floor index and name.
        MPLatLng projected = PointProjector.projectOntoSegment(endPoint.getLatLng(),
                endEdgeStart, endEdgeEnd);

        lastPoseWp.setLat(projected.getLat());
        lastPoseWp.setLng(projected.getLng());
        lastPoseWp.setFloorIndex(endNodeData.coordinate.getFloorIndex());
        lastPoseWp.setFloorName(endNodeData.coordinate.getFloorName());

        // Straight-line distance from the projected end to the end node, used as the length of the
        // closing edge.
        endDist = (float) GeoMath.haversineDistance(projected, endNodeData.coordinate.getLatLng());

        // Adding the last mile to endLocation
        int lastEdgeIndex = edges.size() - 1;
        int lastNodeIndex = nodes.size() - 1;

        MPNodeData endPoseNodeData = new MPNodeData();
        endPoseNodeData.coordinate = lastPoseWp;
        endPoseNodeData.nodeId = -1; // No point in an actual node id here, as the point is most
        // likely not on a node, but on an edge

        RouteEdgeData endPoseEdgeData = new RouteEdgeData(endEdge);
        endPoseEdgeData.nodes[0] = endNodeData;
        endPoseEdgeData.nodes[1] = endPoseNodeData;
        endPoseEdgeData.distance = endDist;

        // Avoiding double edges/nodes
        if (endEdge.index != edges.get(lastEdgeIndex).index) {
            edges.add(endPoseEdgeData);
            nodes.add(endPoseNodeData);
        } else {
            // The end lies on the last edge: walk to it from that edge's near node.
            endPoseEdgeData.nodes[0] = nodes.get(lastNodeIndex - 1);
            endPoseEdgeData.distance = (float) GeoMath.haversineDistance(projected, endPoseEdgeData.nodes[0].coordinate.getLatLng());
            edges.set(lastEdgeIndex, endPoseEdgeData);
            nodes.set(lastNodeIndex, endPoseNodeData);
        }

        // The solver receives the spliced lists, the network and the graph for this mode, and its
        // callback finishes the work in buildRoute.
        final RouteSolver solver = new RouteSolver();
        solver.setOptions(new RouteSolver.OptimizationOptions(true));

        solver.optimize(edges, nodes, network, graphHolder.getGraph(travelMode),
                (edgeDataList, nodeDataList) -> buildRoute(callback, edgeDataList, nodeDataList));
    }

    /**
     * Mirrors the end-point splicing for the start. It projects the start point onto its snapped
     * edge, writes that position and the start node's floor into firstPoseWp, and edits edges and
     * nodes in place; the startDist argument is overwritten before use. Example: with path A, B, C
     * and the start projecting to Q on edge A–B, the lists become Q→B, B→C and Q, B, C; if the
     * snapped edge is not A–B, Q→A is prepended, giving Q, A, B, C.
     */
    private float ilLocation(MPPoint startPoint, RouteEdgeData startEdge, MPRouteCoordinate firstPoseWp,
                             List<MPNodeData> nodes, float startDist, MPNodeData startNodeData,
                             List<RouteEdgeData> edges) {
        // Compute the location from startPoint to the end of the nearest edge
        MPLatLng startEdgeStart = startEdge.startNode().coordinate.getLatLng();
        MPLatLng startEdgeEnd = startEdge.endNode().coordinate.getLatLng();
        MPLatLng projected = PointProjector.projectOntoSegment(startPoint.getLatLng(),
                startEdgeStart, startEdgeEnd);

        firstPoseWp.setLat(projected.getLat());
        firstPoseWp.setLng(projected.getLng());
        firstPoseWp.setFloorIndex(startNodeData.coordinate.getFloorIndex());
        firstPoseWp.setFloorName(startNodeData.coordinate.getFloorName());

        startDist = (float) GeoMath.haversineDistance(projected, startNodeData.coordinate.getLatLng());

        // Adding the first mile to startPoint
        if (edges.get(0) != null) {

            MPNodeData startLocNodeData = new MPNodeData();
            startLocNodeData.coordinate = firstPoseWp;
            startLocNodeData.nodeId = -1; // No point in an actual node id here, as the point is most
            // likely not on a node, but on an edge

            RouteEdgeData startLocEdgeData;
            if (startEdge.index != edges.get(0).index) {
                startLocEdgeData = new RouteEdgeData(startEdge);
                startLocEdgeData.nodes = new MPNodeData[]{startLocNodeData, startNodeData};
                startLocEdgeData.distance = startDist;
                edges.add(0, startLocEdgeData);
                nodes.add(0, startLocNodeData);
            } else {
                // The start lies on the first edge: walk from it to that edge's far node.
                startLocEdgeData = new RouteEdgeData(edges.get(0));
                startLocEdgeData.nodes = new MPNodeData[]{startLocNodeData, nodes.get(1)};
                startLocEdgeData.distance = (float) GeoMath.haversineDistance(projected, nodes.get(1).coordinate.getLatLng());
                edges.set(0, startLocEdgeData);
                nodes.set(0, startLocNodeData);
            }
        }
        return startDist;
    }

    /**
     * Turns the solved edges and nodes into steps, then steps into legs, and always calls back
     * with a null error; a null node list, or edges that cannot be obtained, gives (null, null).
     */
    private void buildRoute(final OnResultAndDataReadyListener<MPRoute> callback, final List<RouteEdgeData> edgeDataList, final List<MPNodeData> nodeDataList) {
        List<MPRouteStep> steps = null;
        if (nodeDataList != null) {

            List<RouteEdgeData> edges = null;
            // The solver's edge list is preferred; without it, edges are rebuilt from the nodes by
            // the latest path finder.
            if (edgeDataList != null) {
                edges = edgeDataList;
            } else {
                RouteGraph pathFinder = graphHolder.pathFinder;
                if (pathFinder != null && !nodeDataList.isEmpty()) {
                    edges = pathFinder.toEdges(nodeDataList);
                }
            }

            if (edges != null) {
                steps = new ArrayList<>();

                float stepDistance = 0.0f;
                float stepDuration = 0.0f;

                // Highway types and contexts are copied into lists indexed like edges, so the
                // values of edge i can be compared with those of edge i+1.
                ArrayList<String> highways = new ArrayList<>();
                ArrayList<String> abutters = new ArrayList<>();
                int edgesLen = edges.size();
                for (int i = 0; i < edgesLen; i++) {
                    highways.add(edges.get(i).highwayType);
                    abutters.add(edges.get(i).context);
                }

                // The open step collects geometry, distance and wait time until a turn or change
                // closes it.
                MPRouteStep step = new MPRouteStep();
                step.setManeuver("straight");

                // With three or more nodes, a window of consecutive nodes i, s=i+1 and l=i+2
                // slides along the path to measure the turn at the middle node.
                if (nodeDataList.size() > 2) {
                    final int maxIterations = nodeDataList.size() - 2;

                    for (int i = 0, s = 1, l = 2; i < maxIterations; i++, s++, l++) {
                        final MPNodeData fromNodeData = nodeDataList.get(i);
                        final MPNodeData intermediateNodeData = nodeDataList.get(s);
                        final MPNodeData toNodeData = nodeDataList.get(l);

                        final MPRouteCoordinate fromCoordinate = fromNodeData.coordinate;
                        final MPRouteCoordinate intermediateCoordinate = intermediateNodeData.coordinate;
                        final MPRouteCoordinate toCoordinate = toNodeData.coordinate;

                        // Turn at the middle node in degrees, from the change between incoming and
                        // outgoing bearings, then mapped to a maneuver name.
                        RouteCalculator.Directions directions = RouteCalculator.Directions.getDirections(fromCoordinate, intermediateCoordinate, toCoordinate);
                        float bearing = directions.getDirection();
                        String maneuver = MPManeuver.getManeuver(bearing);

                        boolean diffHighw = !highways.get(i).equalsIgnoreCase(highways.get(s));
                        boolean diffAbutters = !abutters.get(i).equalsIgnoreCase(abutters.get(s));

                        // Edge i, leading out of the window's first node, is charged to the open
                        // step.
                        step.addGeometry(fromCoordinate);
                        stepDistance += edges.get(i).distance;
                        stepDuration += edges.get(i).waitTime;

                        // A turn, or a change of highway or context between edges i and i+1,
                        // closes the step at the middle node. Duration is distance times
                        // 0.71428573, which equals 1/1.4 and matches the 1.4 walking speed in
                        // calculateDefaultRoute, plus the summed wait time: distance 14 with wait
                        // 3 gives 10 + 3 = 13.
                        if (!maneuver.equalsIgnoreCase("straight") || diffHighw || diffAbutters) {

                            step.addGeometry(intermediateCoordinate);

                            step.setDistanceProperty(new MPRouteProperty(stepDistance, null, null));
                            step.setDurationProperty(new MPRouteProperty(stepDistance * 0.71428573f + stepDuration, null, null));
                            step.setHighway(highways.get(i));
                            step.setAbutters(abutters.get(i));
                            step.setTravelMode("WALKING");

                            stepDistance = 0;
                            stepDuration = 0;

                            step.setManeuver(maneuver);
                            steps.add(step);
                            step = new MPRouteStep();
                        }
                        // On the last window, the final edge and the last two nodes join the open
                        // step, which the code after the loop closes; with nodes n0 to n3 the loop
                        // runs for i = 0 and 1, and edge 2 is added when l reaches 3.
                        if (l == (nodeDataList.size() - 1)) {
                            step.addGeometry(intermediateCoordinate);
                            stepDistance += edges.get(s).distance;
                            stepDuration += edges.get(s).waitTime;
                            step.addGeometry(toCoordinate);
                        }
                    }
                } else {
                    // With two nodes, the single edge forms the only step.
                    step.addGeometry(nodeDataList.get(0).coordinate);
                    stepDuration += edges.get(0).waitTime;
                    stepDistance += edges.get(0).distance;
                    step.addGeometry(nodeDataList.get(1).coordinate);
                }

                // The remaining open step is always closed, its distance rounded and raised to at
                // least 1 (0.4 becomes 1), with the maneuver for a 0-degree turn.
                int lastEdgeIdx = edges.size() - 1;
                final int rDir = 0;
                stepDistance = Math.max(1, Math.round(stepDistance));
                step.setDistanceProperty(new MPRouteProperty(stepDistance, null, null));
                step.setDurationProperty(new MPRouteProperty(stepDistance * 0.71428573f + stepDuration, null, null));
                step.setHighway(highways.get(lastEdgeIdx));
                step.setAbutters(abutters.get(lastEdgeIdx));
                step.setTravelMode("WALKING");
                step.setManeuver(MPManeuver.getManeuver(rDir));
                steps.add(step);
            }
        }

        if (steps == null) {
            callback.onResult(null, null);
            return;
        }

        // Steps are now grouped into legs, and some U-turn steps are dropped.
        Pattern filterPattern = MPConstants.FILTER_PATTERN;

        ArrayList<MPRouteLeg> legs = new ArrayList<>();
        MPRouteLeg leg = new MPRouteLeg();
        List<MPRouteStep> currLegSteps = leg.getSteps();

        int size = steps.size();
        int nextIndex = 1;

        // Each step is compared with the next one, or with a placeholder whose highway is empty
        // after the last step, and with the last step already in the current leg. On an empty leg
        // prevStep is the step itself, so the first step neither splits nor is dropped; no leg
        // ends up empty, which the totals loop below relies on.
        for (int index = 0; index < size; index++, nextIndex++) {

            MPRouteStep currStep = steps.get(index);
            MPRouteStep nextStep;
            if (nextIndex >= size) {
                nextStep = new MPRouteStep();
                nextStep.setHighway("");
            } else {
                nextStep = steps.get(nextIndex);
            }
            int prevLegStepsSize = currLegSteps.size();
            MPRouteStep prevStep = (prevLegStepsSize > 0) ? currLegSteps.get(prevLegStepsSize - 1) : currStep;

            String maneuver = currStep.getManeuver();

            /**
             * Add delimiters on situations where:
             * 1) Abutter change
             * 2) Floor change on a different highway
             */
            if (((prevLegStepsSize != 0 && !currStep.getAbutters().equalsIgnoreCase(prevStep.getAbutters()))
                    || (currStep.getStartPoint().getFloorIndex() != currStep.getEndPoint().getFloorIndex()
                        && !currStep.getHighway().equals(prevStep.getHighway())))) {

                // The finished leg is stored and the current step opens the next one.
                legs.add(leg);
                leg = new MPRouteLeg();
                currLegSteps = leg.getSteps();
                currLegSteps.add(currStep);
            } else {
                /**
                 * Removing mini loops in steps
                 * =======================================
                 * If two consecutive steps are at the same way,
                 * the steps will qualify for elimination
                 * in case of mini-loops
                 */
                if (maneuver != null && maneuver.contains("uturn")
                        && !filterPattern.matcher(currStep.getHighway()).matches()
                        && filterPattern.matcher(nextStep.getHighway()).matches()
                        && filterPattern.matcher(prevStep.getHighway()).matches()) {
                    // ignore this step
                } else {
                    // Reached unless the step is a U-turn whose own highway fails FILTER_PATTERN
                    // while the previous and next highways both match it.
                    leg.getSteps().add(currStep);
                }
            }
        }
        // The last leg is stored after the loop ends.
        legs.add(leg);

        // Each leg's distance is summed over its steps, rounded and kept at least 1; its duration
        // is rounded; its start and end come from its first and last step.
        for (MPRouteLeg subleg : legs) {
            List<MPRouteStep> leggSteps = subleg.getSteps();

            double dist = 0.0;
            double dur = 0.0;
            for (MPRouteStep step : leggSteps) {
                dist += step.getDistance();
                dur += step.getDuration();
            }

            dist = Math.max(1, Math.round(dist));
            dur = Math.round(dur);
            long roundLegDistance = (long) dist;
            long roundLegDuration = (long) dur;
            subleg.setStartLocation(new MPRouteCoordinate(leggSteps.get(0).getStartPoint()));
            subleg.setEndLocation(new MPRouteCoordinate(leggSteps.get(leggSteps.size() - 1).getEndPoint()));
            subleg.setDistance(new MPRouteProperty(roundLegDistance, "", null));
            subleg.setDuration(new MPRouteProperty(roundLegDuration, "", null));
        }

        callback.onResult(new MPRoute(legs), null);
    }

    /**
     * Builds a one-leg, one-step straight line from the first to the last point, using the
     * travelMode field and the highway "residential"; with fewer than two points it returns null.
     */
    private MPRoute calculateDefaultRoute(ArrayList<MPPoint> points) {
        MPRoute defaultRoute = null;

        if (points.size() >= 2) {
            MPPoint from = points.get(0);
            MPPoint to = points.get(points.size() - 1);
            MPRouteCoordinate fromC = new MPRouteCoordinate(from);
            MPRouteCoordinate toC = new MPRouteCoordinate(to);

            ArrayList<MPRouteCoordinate> geometry = new ArrayList<>(2);
            geometry.add(fromC);
            geometry.add(toC);
            MPRouteStep step = new MPRouteStep();
            step.setGeometry(geometry);
            step.setStartLocation(fromC);
            step.setEndLocation(toC);
            step.setTravelMode(travelMode);
            step.setHighway("residential");

            ArrayList<MPRouteStep> routeSteps = new ArrayList<>();
            routeSteps.add(step);

            double distance = from.distanceTo(to);

            // Estimates the duration of walking and driving
            double speed = (travelMode.equalsIgnoreCase("WALKING")) ? 1.4f : 14.0;

            // Distance is divided by 1.4 when the mode is WALKING in any letter case, otherwise by
            // 14.0, so 70 walking gives 50.
            float duration = (float) (distance / speed);

            ArrayList<MPRouteLeg> legs = new ArrayList<>();
            legs.add(new MPRouteLeg((float) distance, duration, from, to, routeSteps));

            defaultRoute = new MPRoute(legs);
        }

        return defaultRoute;
    }

    /**
     * Returns the nodes of the solution's stored node list whose visit flags equal the forward
     * flag for this mode's vehicle, each labelled in the current language. If none match, it falls
     * back to visited nodes with the lowest bit set or sharing a bit with the reverse flag, such
     * as visits 5. It returns null when no node list exists and an empty list when nothing
     * qualifies.
     */
    List<RouteWaypoint> findWaypoints(String solutionId, String travelMode) {
        int vFlag = MPTravelMode.toVehicle(travelMode);
        ArrayList<RouteWaypoint> ret = new ArrayList<>();
        List<MPNodeData> nodes = RouteGraph.getNodeList(solutionId);
        if (nodes == null) return null;

        for (MPNodeData nd : nodes) {
            // Exact equality, so any extra bit in visits excludes the node on this first pass.
            boolean saddle = nd.isVisited() && nd.visits == MPNodeData.forwardFlags.get(vFlag);
            if (saddle) {
                RouteWaypoint wp = new RouteWaypoint(
                        nd.nodeId,
                        (nd.attributes != null) ? nd.attributes.get(QuadaRix.getLanguage()) : null,
                        nd.visits,
                        new MPPoint(nd.coordinate.latitude, nd.coordinate.longitude, nd.coordinate.getFloorIndex())
                );
                ret.add(wp);
            }
        }

        if (ret.size() == 0) {
            for (MPNodeData nd : nodes) {
                boolean saddle =
                        nd.isVisited()
                                &&
                                ((nd.visits & 1) == 1 || (nd.visits & MPNodeData.reverseFlags.get(vFlag)) != 0);

                if (saddle) {
                    RouteWaypoint wp = new RouteWaypoint(
                            nd.nodeId,
                            (nd.attributes != null) ? nd.attributes.get(QuadaRix.getLanguage()) : null,
                            nd.visits,
                            new MPPoint(nd.coordinate.latitude, nd.coordinate.longitude, nd.coordinate.getFloorIndex())
                    );
                    ret.add(wp);
                }
            }
        }

        return ret;
    }

    /**
     * Holds the turn angle at the middle node of one buildRoute window.
     */
    private static class Directions {
        private final float turnAngle;

        private Directions(float turnAngle) {
            this.turnAngle = turnAngle;
        }

        /**
         * Subtracts the incoming bearing from the outgoing one and adds 360 to negative results:
         * incoming 350 and outgoing 10 give 20, incoming 80 and outgoing 170 give 90; results
         * above 360 lose 360.
         */
        static Directions getDirections(final MPRouteCoordinate fromNode,
                                        final MPRouteCoordinate intermediateNode,
                                        final MPRouteCoordinate toNode) {
            Directions directions = null;

            double bearingIn = fromNode.bearing(intermediateNode);
            double currAngle = intermediateNode.bearing(toNode);
            double diff = currAngle - bearingIn;
            float turnAngle;
            if (diff > 360.0) {
                turnAngle = (float) (diff - 360.0);
            } else {
                if (diff < 0) diff += 360.0;
                turnAngle = (float) diff;
            }

            directions = new RouteCalculator.Directions(turnAngle);

            return directions;
        }

        float getDirection() {
            return this.turnAngle;
        }
    }

}
