/*
 * Turns a map tap into the clickable locations under it and dispatches the result. run projects
 * the tap to the screen, builds a 48 dp square around it and converts the corners back into a map
 * extent. It asks QuadaRix for locations overlapping that extent on the given floor, keeps those
 * that are candidates, large enough and contain the tap, then sorts them. The map click listener
 * sees this list first and may consume it; otherwise the first entry goes to the selection
 * listener.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Point;

import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runnable for the map click listener
 * Determines which Locations are clicked
 *
 */
class MapClickRunnable implements Runnable {
    static final String TAG = "b3";

    int floorIndex;
    /**
     * Only locations in this list can be reported or selected, even if others overlap the tap.
     */
    ArrayList<MPLocation> candidates;
    MPLatLng latLng;
    MPIProjection projection;
    OnLocationSelectedListener selectionListener;
    MPOnMapClickListener mapClickListener;
    Context context;

    MapClickRunnable(MPLatLng coord, MPIProjection projection, OnLocationSelectedListener selectionListener, Context context, int floorIndex, ArrayList<MPLocation> candidates, final MPOnMapClickListener mapClickListener) {
        this.latLng = coord;
        this.projection = projection;
        this.selectionListener = selectionListener;
        this.context = context;
        this.floorIndex = floorIndex;
        this.candidates = candidates;
        this.mapClickListener = mapClickListener;
    }

    public void run() {
        // Without a context the tap is reported with no locations and nothing is selected.
        if( context == null ) {
            this.mapClickListener.onMapClick(this.latLng, new ArrayList<>());
            return;
        }
        Point pt = projection.toScreenLocation(latLng);
        if (pt == null) {
            MPDebugLog.LogE(TAG, "Map tapped with invalid LatLng that cannot be parsed to a screen coordinate");
            this.mapClickListener.onMapClick(this.latLng, new ArrayList<>());
            return;
        }

        // Example: if 48 dp is 144 px, the half side is 72, so the square spans 144 px around the
        // tap.
        int squareDiameter = ScreenInfo.dpToPx(48) >> 1; // Half the side of the square around the click

        // Screen y grows downward, so the north-east corner subtracts from y and the south-west
        // corner adds to it.
        Point screenCornerNE = new Point(pt.x + squareDiameter, pt.y - squareDiameter);
        Point screenCornerSW = new Point(pt.x - squareDiameter, pt.y + squareDiameter);
        MPLatLng screenCorner1 = projection.fromScreenLocation(screenCornerNE);
        MPLatLng screenCorner2 = projection.fromScreenLocation(screenCornerSW);

        // If either corner has no map coordinate, neither listener is called.
        if (screenCorner1 == null || screenCorner2 == null) {
            return;
        }

        final double screenArea = new MPMapExtend(screenCorner2, screenCorner1).area();
        // Geometries whose area does not exceed this fraction of the tap square are skipped, so
        // tiny shapes are not picked.
        final float minimumClickableGeometryArea = (float) screenArea * 0.3402778f;
        List<MPLocation> locationsAtClick = QuadaRix.getInstance().getLocationsOverlapping(new MPMapExtend(screenCorner2, screenCorner1), this.floorIndex);

        ArrayList<MPLocation> sortedLocationCandidatesAtClick = new ArrayList(locationsAtClick.size());

        if (!locationsAtClick.isEmpty()) { // keep only candidates large enough that contain the click
            MPLocation loc;
            // Walking from the end keeps locations in reverse order, which decides ties because
            // the later sort is stable.
            for (int i = (int) locationsAtClick.size(); --i >= 0; ) {
                loc = locationsAtClick.get(i);
                if (this.candidates.contains(loc) && loc.getGeometry().getArea() > minimumClickableGeometryArea && loc.getGeometry().isInside(latLng)) {
                    sortedLocationCandidatesAtClick.add(loc);
                }
            }
        }

        if (!sortedLocationCandidatesAtClick.isEmpty()) {
            Collections.sort(sortedLocationCandidatesAtClick, //
                    (lhs, rhs) -> {
                        MPGeometry lg = lhs.getGeometry();
                        MPGeometry rg = rhs.getGeometry();
                        boolean left = lg.isInside(latLng);
                        boolean right = rg.isInside(latLng);
                        if (left != right) {
                            return left ? -1 : 1;
                        }

                        // BOTH INCLUDE clicked
                        float l = lg instanceof MPMultiPolygonGeometry ? ((MPMultiPolygonGeometry) lg).squaredDistanceToEdge(latLng) :
                                ((MPPolygonGeometry) lg).squaredDistanceToEdge(latLng);
                        // Geometries that are not multipolygons are cast to polygons, so only
                        // these two kinds are expected here.
                        float r = rg instanceof MPMultiPolygonGeometry ? ((MPMultiPolygonGeometry) rg).squaredDistanceToEdge(latLng) :
                                ((MPPolygonGeometry) rg).squaredDistanceToEdge(latLng);
                        // Ascending squared distance to the edge: the location whose edge lies
                        // nearest the tap comes first.
                        if (l < r) return -1;
                        if (l > r) return 1;
                        return 0;
                    });
        }

        // The MPOnMapClickListener has precedence, allow it to consume the event
        if (this.mapClickListener != null) {
            ArrayList<MPLocation> locationsAt = sortedLocationCandidatesAtClick.isEmpty() ? new ArrayList<>() : sortedLocationCandidatesAtClick;

            // Returning true consumes the tap, so no location is selected.
            if( this.mapClickListener.onMapClick(this.latLng, locationsAt) ) {
                return;
            }
        }

        if (sortedLocationCandidatesAtClick.isEmpty()) {
            return;
        }

        // Only the top-ranked location is selected.
        MPLocation bestCandidate = sortedLocationCandidatesAtClick.get(0);
        if (bestCandidate != null) {
            selectionListener.onLocationSelected(bestCandidate);
        }
    }
}
