// Stands in for the Mapbox gestures library class com.mapbox.android.gestures.MoveGestureDetector.
package com.mapbox.android.gestures;

import android.content.Context;

/** Handed to move listeners while the map view is dragged. */
public class MoveGestureDetector {
    public MoveGestureDetector(Context context) {
    }
}
