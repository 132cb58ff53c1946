package com.quadarix.core;

import java.util.List;

public interface MPIRouteRenderer {
    interface MPOnRouteMarkerClickedListener {
        void onRouteMarkerClicked(String routeStepTag);
    }
    /**
     * Padding is given as top, right, bottom, left; in moveCamera the padding comes after the zoom
     * and fit mode arguments instead.
     */
    void apply(
            List<MPPoint> path,
            int paddingTop, int paddingRight, int paddingBottom, int paddingLeft, boolean fitToRouteSegmentBounds,
            boolean showBadges, long routeId, MPViewModel markerStart, MPViewModel markerEnd
    );
    void setOnRouteMarkerClickedListener(MPOnRouteMarkerClickedListener markerClickListener);
    void clear();
    /**
     * maxZoom is an int here, while zoom is a float.
     */
    void moveCamera(List<MPPoint> path, boolean fitToRouteSegmentBounds, int maxZoom, float zoom, MPCameraViewFitMode fitMode, int paddingTop, int paddingRight, int paddingBottom, int paddingLeft);
}
