package com.quadarix.core;

import java.util.List;

public interface MPIRouteRenderer {
    interface MPOnRouteMarkerClickedListener {
        void onRouteMarkerClicked(String routeStepTag);
    }
    /**
     * The primary colour and line width draw the route; the secondary colour and the animated line
     * width draw the animation over it.
     */
    void apply(
            List<MPPoint> path,
            int primaryColor, int secondaryColor, int lineWidthDp, int animatedLineWidthDp, boolean animated,
            boolean repeatedly, long animationDuration, MPViewModel markerStart, MPViewModel markerEnd
    );
    void setOnRouteMarkerClickedListener(MPOnRouteMarkerClickedListener markerClickListener);
    void clear();
    /**
     * Padding is given as top, bottom, left, right, in pixels.
     */
    void moveCamera(List<MPPoint> path, boolean animated, int durationMs, float tilt, MPCameraViewFitMode fitMode, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight);
}
