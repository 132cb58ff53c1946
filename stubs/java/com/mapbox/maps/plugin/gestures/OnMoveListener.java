// Stands in for the Mapbox Maps SDK interface com.mapbox.maps.plugin.gestures.OnMoveListener.
package com.mapbox.maps.plugin.gestures;

import com.mapbox.android.gestures.MoveGestureDetector;

public interface OnMoveListener {
    void onMoveBegin(MoveGestureDetector detector);

    /** Returning true consumes the move, so the map does not pan. */
    boolean onMove(MoveGestureDetector detector);

    void onMoveEnd(MoveGestureDetector detector);
}
