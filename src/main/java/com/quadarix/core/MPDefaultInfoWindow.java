package com.quadarix.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPIMarker;

/**
 * The info window used when the app gives no adapter: the name of the marker's location, inside
 * the map's default window frame.
 */
class MPDefaultInfoWindow implements IInfoWindowAdapter {

    private final Context context;

    MPDefaultInfoWindow(Context context, ViewGroup mapView) {
        // The map view's context is preferred so the TextView is built against it. The given
        // context is used only when mapView is null.
        this.context = mapView != null ? mapView.getContext() : context;
    }

    @Override
    public View getInfoContents(MPIMarker marker) {
        // With no marker, or no location for its id, there are no contents to show.
        MPLocation location = marker != null ? QuadaRix.getLocationById(marker.getId()) : null;
        if (location == null) {
            return null;
        }
        TextView name = new TextView(context);
        name.setText(location.getName());
        return name;
    }

    @Override
    public View getInfoWindow(MPIMarker marker) {
        // null keeps the map's own window frame around getInfoContents.
        return null;
    }
}
