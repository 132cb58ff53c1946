package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the {@link RouteGraph} instances and coordinate indexes used for
 * routing, plus helper algorithms (nearest-edge lookup, room resolution).
 */
final class GraphHolder {

    /* ----- Instance fields ----- */

    /** Looks up the graph area of a dataset. */
    GraphList graphList;

    /** Fast spherical distance calculator. */
    MPFastSphericalUtils distanceCalculator = new MPFastSphericalUtils(0);

    RouteGraph pathFinder;

    /* ----- API ----- */

    /**
     * Matches each {@link MPNodeData} against the room polygons returned by
     * the {@link LocationService} and returns the smallest containing room.
     *
     * @param nodeData nodes to resolve to rooms.
     * @param listener callback invoked with the resolved {@link MPLocation}s.
     */
    public static void resolveRooms(List<MPNodeData> nodeData, final OnLocationsReadyListener listener) {

        // Filled only inside the callback, so it is empty until getLocationsForFilters answers.
        final List<MPLocation> locations = new ArrayList<>();
        // One shared blank location stands in for every node without a room, so the result list
        // stays index-aligned with nodeData.
        final MPLocation emptyLocation = new MPLocation.Builder().build();
        LocationManager locationService = QuadaRix.getInstance().getLocationService();

        final ArrayList<MPFilter> queryList = new ArrayList<>();

        for (MPNodeData node : nodeData) {
            final MPLatLng c = node.coordinate.getLatLng();
            final MPQuery qry = new MPQuery.Builder()
                    .build();

            // A box of ±0.00001 degrees around the node, about 1.1 m of latitude, only narrows the
            // candidates; containment is checked later.
            final MPLatLng southWest = new MPLatLng(c.getLat() - 0.00001, c.getLng() - 0.00001);
            final MPLatLng northEast = new MPLatLng(c.getLat() + 0.00001, c.getLng() + 0.00001);
            final MPMapExtend mapExtend = new MPMapExtend(southWest, northEast);

            MPFilter filter = new MPFilter.Builder()
                    .setMapExtend(mapExtend)
                    .setFloorIndex((int) node.coordinate.getFloorIndex())
                    .build();
            // Filters are added in nodeData order, and the callback relies on result x belonging
            // to node x.
            queryList.add(filter);
        }

        // On error no entries are added, but the listener is still called, with an empty list and
        // the error.
        locationService.getLocationsForFilters(queryList, (results, error) -> {
            if (error == null) {
                for (int x = 0; x < results.size(); x++) {
                    List<MPLocation> roomsAtPoint = results.get(x);
                    MPNodeData nodeDataAtIndex = nodeData.get(x);
                    ArrayList<MPLocation> matchingRooms = new ArrayList<>();

                    for (MPLocation location : roomsAtPoint) {
                        // The bounding-box query can return rooms that only touch the box, so the
                        // point must also lie inside the geometry.
                        boolean isInsideRoom = location.getGeometry().isInside(nodeDataAtIndex.coordinate.getLatLng());
                        if (location.getBaseType().equals(MPLocationBaseType.ROOM) && isInsideRoom) {
                            matchingRooms.add(location);
                        }
                    }

                    if (matchingRooms.size() > 1) {
                        // Smallest area first. The difference is cast to int, so areas differing
                        // by less than 1 compare equal and, since the sort is stable, keep their
                        // query order.
                        Collections.sort(matchingRooms, (o1, o2) -> (int) (o1.getGeometry().getArea() - o2.getGeometry().getArea()));
                    }

                    // The first entry is the smallest room containing the point.
                    if (matchingRooms.size() > 0) {
                        locations.add(matchingRooms.get(0));
                    } else {
                        locations.add(emptyLocation);
                    }
                }
            }
            listener.onLocationsReady(locations, error);
        });
    }

    /**
     * Finds the navigation-graph edge closest to the given point.
     */
    public RouteEdgeData findNearestEdge(MPPoint point, String dataSetId, List<String> options) {

        // Two passes: keep the 10 nodes nearest the point on the same floor, then test only the
        // edges attached to those nodes. The result is null when no graph exists for the dataset
        // or no edge is found.
        RouteEdgeData closestEdge = null;
        double smallestDistance = Double.MAX_VALUE;

        ArrayList<MPNodeData> closestNodes = null;
        final int selectedFloor = point.getFloorIndex();

        // When the dataset has no graph, closestNodes stays null and the method returns null.
        if (graphList.findGraph(dataSetId) != null) {

            closestNodes = new ArrayList<>();
            ArrayList<Double> closestDistances = new ArrayList<>();

            final MPLatLng c = point.getLatLng();
            final double lat = c.getLat();
            final double lng = c.getLng();
            // sqrDistance uses the reference latitude, so it must be set before the loop.
            distanceCalculator.updateReferenceLatitude(lat);
            final MPNodeData[] dataSetNodes = RouteGraph.getNodesByDataset().get(dataSetId);

            if (dataSetNodes != null) {

                for (MPNodeData nodeData : dataSetNodes) {

                    if (nodeData == null) {
                        continue;
                    }

                    final MPRouteCoordinate coord = nodeData.coordinate;

                    if ((int) coord.getFloorIndex() != selectedFloor) {
                        continue;
                    }

                    // closestDistances is kept in ascending order with at most 10 entries, and
                    // closestNodes is kept in step with it. A node is admitted if the list is not
                    // full or if it beats an entry.
                    boolean insert = closestDistances.size() < 10;
                    int index = 0;
                    // Squared distance keeps the same order as distance, which is all the ranking
                    // needs.
                    final double currentDistance = distanceCalculator.sqrDistance(lat, lng, coord.latitude, coord.longitude);
                    for (Double d : closestDistances) {
                        if (currentDistance < d) {
                            insert = true;
                            break;
                        }
                        if (closestNodes.isEmpty()) {
                            insert = true;
                            break;
                        }
                        index++;
                    }

                    if (insert) {
                        // index is the position of the first larger distance. For example, with
                        // [1, 4, 9] and 5 the index is 2. If no entry is larger, the node is
                        // appended, which only happens while the list is under 10.
                        closestDistances.add(index, currentDistance);
                        closestNodes.add(index, nodeData);
                        // The 11th entry, which is always the largest, is dropped.
                        if (closestNodes.size() > 10) {
                            closestDistances.remove(closestDistances.size() - 1);
                            closestNodes.remove(closestNodes.size() - 1);
                        }
                    }
                }
            }
        }

        if (closestNodes == null) {
            return null;
        }

        // Now check the edges of the closest nodes to find the closest edge
        for (MPNodeData nodeData : closestNodes) {
            for (RouteEdgeData edge : nodeData.edgesList) {

                final MPLatLng a = edge.startNode().coordinate.getLatLng();
                final MPLatLng b = edge.endNode().coordinate.getLatLng();
                final MPLatLng e = point.getLatLng();

                double distance = 0;

                // A zero-length edge reduces to the distance from the point to that node.
                if (a.equals(b)) {
                    distance = GeoMath.sphericalLawDistance(b, e);
                } else {
                    // consider the line extending the segment, parameterized as A + t (B - A)
                    // We find projection of point p onto the line.
                    // It falls where t = [(p-A) . (B-A)] / |B-A|^2

                    // lat = Y, long = X
                    final double ey = Math.toRadians(e.getLat());
                    final double ex = Math.toRadians(e.getLng());
                    final double ay = Math.toRadians(a.getLat());
                    final double ax = Math.toRadians(a.getLng());
                    final double by = Math.toRadians(b.getLat());
                    final double bx = Math.toRadians(b.getLng());

                    // This projects onto the segment in a flat lat/lng plane, in radians. For
                    // example, with A=(0,0), B=(0,2) and E=(1,1) as (y,x), t = (1*0 + 1*2) / 4 =
                    // 0.5.
                    final double t = ((ey - ay) * (by - ay) + (ex - ax) * (bx - ax)) / ((by - ay) * (by - ay) + (bx - ax) * (bx - ax));

                    // A projection before A or beyond B is clamped to that endpoint.
                    if (t <= 0.0) {
                        distance = GeoMath.sphericalLawDistance(e, a);
                    } else if (t >= 1.0) {
                        distance = GeoMath.sphericalLawDistance(e, b);
                    } else {
                        // The distance is measured between E and A + t·(B−A), which are the point
                        // and its projection, passed as lat/lng pairs.
                        final double p1Lat = e.getLat();
                        final double p1Lon = e.getLng();
                        final double p2Lat = a.getLat() + (b.getLat() - a.getLat()) * t;
                        final double p2Lon = a.getLng() + (b.getLng() - a.getLng()) * t;
                        distance = GeoMath.sphericalLawDistance(new MPLatLng(p1Lat, p1Lon), new MPLatLng(p2Lat, p2Lon));
                    }
                }
                // The strict comparison keeps the first edge found on ties. An edge reached from
                // both of its nodes is checked twice without effect.
                if (smallestDistance > distance) {
                    closestEdge = edge;
                    smallestDistance = distance;
                }
            }
        }

        return closestEdge;
    }

    /**
     * Returns whether node data is available for the given dataset ID.
     * @param dataSetId the dataset ID to check.
     * @return true if node data is available, false otherwise.
     */
    public boolean getGraph(String dataSetId) {
        RoutingGraph graphArea = graphList.findGraph(dataSetId);
        // Returns false when the dataset has no graph area.
        return graphArea != null ? graphArea.hasImmutableNodes() : false;
    }
}
