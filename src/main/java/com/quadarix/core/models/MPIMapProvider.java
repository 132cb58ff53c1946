/*
 * Everything the SDK needs from a map renderer, which each map adapter implements. It covers tile
 * overlays, location selection, map style, padding and view models, the click and camera
 * listeners, and the provider's camera operator, route renderer, position presenter, and
 * directions and distance matrix services. The SDK drives the renderer only through these calls,
 * so an adapter must implement every method.
 */
package com.quadarix.core.models;

import android.view.View;

import com.quadarix.core.MPDirectionsServiceExternalInterface;
import com.quadarix.core.MPDistanceMatrixServiceInterface;
import com.quadarix.core.MPIPositionPresenter;
import com.quadarix.core.MPIRouteRenderer;
import com.quadarix.core.MPLocationViewModel;
import com.quadarix.core.MPMapRendererConfig;
import com.quadarix.core.MPViewModel;

import java.util.List;

/**
 * What the SDK needs from an outside map renderer; each map adapter implements it.
 */
public interface MPIMapProvider {
    MPITileOverlay addTileOverlay(MPTileOverlayOptions options);
    void clear();
    void deselectLocation();
    void destroyMap(View mapView);
    MPICameraOperator getCameraOperator();
    MPDirectionsServiceExternalInterface getDirectionsService();
    MPDistanceMatrixServiceInterface getDistanceMatrixService();
    MPIPositionPresenter getPositionPresenter();
    MPIRouteRenderer getRouteRenderer();
    /**
     * The view model is passed along with the location id, so the provider can show the location
     * without looking it up.
     */
    void selectLocation(String locationId, boolean showInfoWindow, MPLocationViewModel viewModel);
    void setInfoWindowAdapter(IInfoWindowAdapter infoWindowAdapter);
    /**
     * The returned boolean is the provider's answer to whether it took the style.
     */
    boolean setMapStyle(MPMapStyleOptions mapStyleOptions);
    void setOnCameraEventListener(MPCameraEventListener listener);
    void setOnGroundoverlayClickListener(MPOnGroundoverlayClickListener listener);
    void setOnInfoWindowClickListener(MPOnInfoWindowClickListener listener);
    /**
     * The close listener uses the same callback type as the click listener and gets the closed
     * window's marker.
     */
    void setOnInfoWindowCloseListener(MPOnInfoWindowClickListener listener);
    void setOnMapClickListener(IOnMapClickListener listener);
    void setOnMarkerClickListener(MPOnMarkerClickListener listener);
    /**
     * Padding is given start and end, not left and right, so the adapter maps them to sides by
     * layout direction.
     */
    void setPadding(int start, int top, int end, int bottom);
    void setViewModels(List<MPViewModel> viewModels, MPMapRendererConfig config);
}
