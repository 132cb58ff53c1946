package com.quadarix.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The collection of building objects loaded from the building datasets.
 */
public class MPBuildingCollection {
    /**
     * The list handed to the constructor, not a copy; updateFrom clears and refills it in place,
     * so it must be mutable, and views from getBuildings see every change.
     */
    final List<MPBuilding> buildings;
    private final HashMap<String, MPBuilding> buildingsById;
    private final HashMap<String, MPBuilding> buildingsByAdminId;
    private final AtomicBoolean updating = new AtomicBoolean();

    /**
     * Create a new instance of a MPBuildingCollection.
     * <p>
     * This is used internally in the SDK
     *
     * @param buildings the list of buildings in the collection
     */
    MPBuildingCollection(List<MPBuilding> buildings) {
        this.buildings = buildings;
        int size = buildings.size();
        buildingsById = new HashMap<>(size);
        buildingsByAdminId = new HashMap<>(size);
        indexBuildings();
    }

    /**
     * Fills both lookup maps and trims empty aliases and fields on each building. A later building
     * with the same id or administrative id replaces the earlier map entry. Every building must
     * have a non-null administrative id.
     */
    private void indexBuildings() {
        HashMap<String, MPBuilding> buildingsById = this.buildingsById;
        HashMap<String, MPBuilding> buildingsByAdminId = this.buildingsByAdminId;
        for (MPBuilding building : buildings) {
            building.clearEmptyAliases();
            building.clearEmptyFields();
            buildingsById.put(building.getId(), building);
            // Keys are lower-cased with Locale.ROOT so getBuildingByAdminId matches regardless of
            // case and device locale, e.g. "B12" and "b12" hit the same entry.
            buildingsByAdminId.put(building.getAdministrativeId().toLowerCase(Locale.ROOT), building);
        }
    }

    /**
     * Find the closest building object, based on the containing coordinates, to a given coordinate
     *
     * @param latLng            the coordinate
     * @param buildingsInBounds the collection of buildings to search in
     * @return a building object closest to the camera center
     */
    public static MPBuilding getBuildingClosestToCameraTarget(MPLatLng latLng, List<MPBuilding> buildingsInBounds) {
        // Returns null when the coordinate is null or the list is null or empty. Distances stay
        // squared, which keeps their order, so no square root is needed.
        MPBuilding result = null;


        if ((latLng != null) && (buildingsInBounds != null) && !buildingsInBounds.isEmpty()) {

            double minDist = Double.MAX_VALUE;
            double vxT = latLng.getLng();
            double vyT = latLng.getLat();
            double vx, vy, wx, wy, dist, mindistInner;

            // Iterates a snapshot of the caller's list.
            List<MPBuilding> buildings = new ArrayList<>(buildingsInBounds);
            for (MPBuilding b : buildings) {

                mindistInner = Double.MAX_VALUE;

                // Each ring is an array of [lng, lat] points and must hold at least one point; a
                // ring of one point yields no segment.
                for (double[][] buildingEdge : b.getCoordinates()) {

                    // Segments join neighbouring points, walked from the last point down to the
                    // first.
                    vx = buildingEdge[buildingEdge.length - 1][0];
                    vy = buildingEdge[buildingEdge.length - 1][1];

                    for (int edgeVertexIndex = buildingEdge.length - 2; edgeVertexIndex >= 0; edgeVertexIndex--) {

                        wx = buildingEdge[edgeVertexIndex][0];
                        wy = buildingEdge[edgeVertexIndex][1];

                        dist = MPFastSphericalUtils.getSquaredDistanceToLine(vxT, vyT, vx, vy, wx, wy);
                        if (dist < mindistInner) {
                            mindistInner = dist;
                        }
                        vx = wx;
                        vy = wy;
                    }
                }

                // Strict comparison keeps the earlier building on ties. A building without
                // segments stays at MAX_VALUE and is never picked.
                if (mindistInner < minDist) {
                    minDist = mindistInner;
                    result = b;
                }
            }
        }

        return result;
    }

    /**
     * Compute the intersection-area of two bounding-boxes
     *
     * @param bounds1 the first bounding-box
     * @param bounds2 the bounding-box to compare with
     * @return the area of intersection between the two boxes, or 0 if none exists
     */
    public static double intersectionArea(MPLatLngBounds bounds1, MPLatLngBounds bounds2) {
        // Overlap per axis is the smaller east/north edge minus the larger west/south edge.
        // Example: boxes (0,0)-(2,2) and (1,1)-(3,4) give 2-1 = 1 on each axis, area 1.
        double minX = Math.min(bounds1.getNorthEast().getLng(), bounds2.getNorthEast().getLng());
        double maxX = Math.max(bounds1.getSouthWest().getLng(), bounds2.getSouthWest().getLng());
        double minY = Math.min(bounds1.getNorthEast().getLat(), bounds2.getNorthEast().getLat());
        double maxY = Math.max(bounds1.getSouthWest().getLat(), bounds2.getSouthWest().getLat());
        double intX = minX - maxX;
        double intY = minY - maxY;

        // Return 0 if no intersection was found
        if (intX < 0.0 || intY < 0.0) {
            return 0.0;
        }

        // Boxes that only touch pass the check with a zero side and give 0.
        return intX * intY;
    }

    /**
     * Find the building whose bounding-box contains a given coordinate
     *
     * @param latLng the coordinate
     * @return a building object located on the position provided, or null if none were found
     */
    public MPBuilding getBuilding(@NonNull MPLatLng latLng) {

        double lat = latLng.getLat();
        double lng = latLng.getLng();

        for (MPBuilding b : buildings) {
            // The bounding-box array is read as [minLng, minLat, maxLng, maxLat], here and in the
            // methods below.
            double[] boundinBox = b.getBoundingBoxAsArray();
            double maxY = boundinBox[3];
            double maxX = boundinBox[2];
            double minY = boundinBox[1];
            double minX = boundinBox[0];

            // Strict comparisons, so a point exactly on a box edge is not inside. Where boxes
            // overlap, the first building in list order wins.
            if (lat < maxY && lat > minY && lng < maxX && lng > minX) {
                return b;
            }
        }
        return null;
    }

    /**
     * Find a building object, based on the administrative id, in the collection
     *
     * @param adminID the administrative id of the building
     * @return a building object with the given adminId, or null if it was not found
     */
    public MPBuilding getBuildingByAdminId(String adminID) {
        if (!TextUtils.isEmpty(adminID)) {
            // Lower-cased with Locale.ROOT to match the index keys; null or empty ids return null.
            return buildingsByAdminId.get(adminID.toLowerCase(Locale.ROOT));
        } else {
            return null;
        }
    }

    /**
     * Find a building object based on the building-id in the collection.
     *
     * @param buildingId the id of the building to get
     * @return a building in the collection with the given building-id, or null if it was not found
     */
    public MPBuilding getBuildingById(String buildingId) {
        int bsize;
        MPBuilding b;

        // Ids are compared ignoring case, which the case-sensitive id map cannot do, so the list
        // is scanned and the first match in list order is returned.
        if (buildings != null && !TextUtils.isEmpty(buildingId)) {
            bsize = buildings.size();
            for (int i = 0; i < bsize; ++i) {
                b = buildings.get(i);
                if (b != null && b.getId().equalsIgnoreCase(buildingId)) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Among the buildings whose bounding-box overlaps the given bounds, find the one with a
     * bounding-box edge closest to the center of the bounds.
     *
     * @param bounds the bounding-box to compare against
     * @return the closest overlapping building, or null if none was found
     */
    public MPBuilding getBuildingInBounds(MPLatLngBounds bounds) {
        // Returns null when no building box overlaps the bounds.
        if (buildings == null) {
            return null;
        }

        MPBuilding result = null;
        double minDist = Double.MAX_VALUE;
        double vxT, vyT, vx, vy, wx, wy, dist;
        double boundsMinX = bounds.getSouthWest().getLng();
        double boundsMaxX = bounds.getNorthEast().getLng();
        double boundsMinY = bounds.getSouthWest().getLat();
        double boundsMaxY = bounds.getNorthEast().getLat();

        // Distances are measured from the centre of the bounds, e.g. SW (0,0) and NE (2,4) give
        // (1,2).
        vxT = 0.5d * (boundsMinX + boundsMaxX);
        vyT = 0.5d * (boundsMinY + boundsMaxY);

        for (MPBuilding bld : buildings) {
            double[] boundingBox = bld.getBoundingBoxAsArray();

            // Boxes lying fully outside on either axis are skipped; touching edges still count as
            // overlap.
            if (boundsMaxX < boundingBox[0] || boundsMinX > boundingBox[2]) {
                continue;
            }

            if (boundsMaxY < boundingBox[1] || boundsMinY > boundingBox[3]) {
                continue;
            }

            // The four box edges are measured in turn: bottom, right, top, left. A centre inside
            // the box still gets its distance to the nearest edge, not zero.
            vx = boundingBox[0];
            vy = boundingBox[1];
            wx = boundingBox[2];
            wy = boundingBox[1];

            dist = MPFastSphericalUtils.getSquaredDistanceToLine(vxT, vyT, vx, vy, wx, wy);
            // Strict comparison keeps the earlier building when distances tie.
            if (dist < minDist) {
                minDist = dist;
                result = bld;
            }

            vx = boundingBox[2];
            vy = boundingBox[1];
            wx = boundingBox[2];
            wy = boundingBox[3];

            dist = MPFastSphericalUtils.getSquaredDistanceToLine(vxT, vyT, vx, vy, wx, wy);
            if (dist < minDist) {
                minDist = dist;
                result = bld;
            }

            vx = boundingBox[0];
            vy = boundingBox[3];
            wx = boundingBox[2];
            wy = boundingBox[3];

            dist = MPFastSphericalUtils.getSquaredDistanceToLine(vxT, vyT, vx, vy, wx, wy);
            if (dist < minDist) {
                minDist = dist;
                result = bld;
            }

            vx = boundingBox[0];
            vy = boundingBox[1];
            wx = boundingBox[0];
            wy = boundingBox[3];

            dist = MPFastSphericalUtils.getSquaredDistanceToLine(vxT, vyT, vx, vy, wx, wy);
            if (dist < minDist) {
                minDist = dist;
                result = bld;
            }
        }

        return result;
    }


    /**
     * Get the list of buildings in the collection
     *
     * @return the list of buildings
     */
    public List<MPBuilding> getBuildings() {
        // A read-only view, not a copy: it reflects later updateFrom calls, and writes through it
        // throw UnsupportedOperationException.
        return Collections.unmodifiableList(buildings);
    }

    /**
     * Get the list of buildings that intersect with a given bounding-box
     *
     * @param boundsInCurrentViewport the bounding-box to compare against
     * @return a list of building with an intersection to the bounding-box, the one with the largest intersection first
     */
    public List<MPBuilding> getBuildingsInBounds(final @NonNull MPLatLngBounds boundsInCurrentViewport) {


        if (buildings == null) {
            return new ArrayList<>();
        }

        MPBuilding closestIntersected = null;
        // Starts at 0 and compares with >=, so even a zero-area, edge-touching building can become
        // the best one, and on ties the last in list order wins.
        double mostIntersection = 0;
        ArrayList<MPBuilding> buildingsInBounds = new ArrayList<>();
        double boundsMinX = boundsInCurrentViewport.getSouthWest().getLng();
        double boundsMaxX = boundsInCurrentViewport.getNorthEast().getLng();
        double boundsMinY = boundsInCurrentViewport.getSouthWest().getLat();
        double boundsMaxY = boundsInCurrentViewport.getNorthEast().getLat();

        for (MPBuilding bld : buildings) {

            double[] boundingBox = bld.getBoundingBoxAsArray();
            // Inclusive edge tests, so buildings that only touch the bounds are included.
            if ((boundsMaxX >= boundingBox[0]) && (boundsMinX <= boundingBox[2])) {
                if ((boundsMaxY >= boundingBox[1]) && (boundsMinY <= boundingBox[3])) {
                    double intersectionArea = intersectionArea(boundingBox, boundsInCurrentViewport);
                    if (intersectionArea >= mostIntersection) {
                        closestIntersected = bld;
                        mostIntersection = intersectionArea;
                    }
                    buildingsInBounds.add(bld);
                }
            }
        }

        // -1 when nothing overlapped, which skips the swap.
        int closestIntersectedIndex = buildingsInBounds.indexOf(closestIntersected);

        // Only the best building moves to the front; it trades places with the former first
        // element, so the rest are not sorted by area.
        if (closestIntersectedIndex > 0 && buildingsInBounds.size() > 1) {
            Collections.swap(buildingsInBounds, 0, closestIntersectedIndex);
        }

        return buildingsInBounds;
    }


    /**
     * Compute the intersection-area of a building and a bounding-box
     *
     * @param buildingBoundingBox the bounding-box of a building
     * @param bounds              the bounding-box to compare with
     * @return the area of intersection between the two boxes, or 0 if none exists
     */
    public static double intersectionArea(@NonNull double[] buildingBoundingBox, MPLatLngBounds bounds) {
        // Same per-axis overlap as the other overload, with the building box read as [minLng,
        // minLat, maxLng, maxLat].
        double minX = Math.min(buildingBoundingBox[2], bounds.getNorthEast().getLng());
        double maxX = Math.max(buildingBoundingBox[0], bounds.getSouthWest().getLng());
        double minY = Math.min(buildingBoundingBox[3], bounds.getNorthEast().getLat());
        double maxY = Math.max(buildingBoundingBox[1], bounds.getSouthWest().getLat());
        double intX = minX - maxX;
        double intY = minY - maxY;

        // Return 0 if no intersection was found
        if (intX < 0.0 || intY < 0.0) {
            return 0.0;
        }

        return intX * intY;
    }

    /**
     * Replace the content of this collection with the buildings of another collection, reusing
     * existing building objects with the same id and marking new, updated and removed buildings.
     */
    boolean updateFrom(MPBuildingCollection updatedCollection) {
        // Existing building objects are kept and refreshed through copyFrom, so references held
        // elsewhere stay valid. Load state 1 marks a new building, 2 a reused one and 3 one absent
        // from the update.
        updating.set(true);

        List<MPBuilding> other = updatedCollection.buildings;
        int oSize = other.size();
        HashMap<String, MPBuilding> cb = this.buildingsById;

        List<MPBuilding> resetBuildings = new ArrayList<>(oSize);


        // Walks the update backwards, so the rebuilt list holds the buildings in reverse order of
        // updatedCollection.
        for (int c = other.size(), o = c - 1; o >= 0; --o) {
            MPBuilding b = other.get(o);
            MPBuilding update = cb.get(b.getId());
            if (update != null) {
                update.copyFrom(b);
                update.setLoadState(2);
                resetBuildings.add(update);
            } else {
                b.setLoadState(1);
                resetBuildings.add(b);
            }
        }

        // Leaves only buildings whose id is not in the update; relies on equals matching the
        // reused instances.
        buildings.removeAll(resetBuildings);

        if (!buildings.isEmpty()) {
            for (MPBuilding b : buildings) {
                b.setLoadState(3);
            }
        }
        // Refilled in place rather than replaced, since the field is final and views from
        // getBuildings must see the new content.
        buildings.clear();
        buildings.addAll(resetBuildings);

        // Re-indexes the refilled list so lookups return the reused objects and copied data gets
        // its empty aliases and fields trimmed.
        buildingsById.clear();
        buildingsByAdminId.clear();
        indexBuildings();
        updating.set(false);
        return true;
    }
}
