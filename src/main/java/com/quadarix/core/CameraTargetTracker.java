/*
 * Keeps the cluster renderer's current venue and building in step with what lies under the map
 * camera target, switches floors, and runs location selection, including moving the camera so an
 * off-screen marker comes into view. refreshVenueAtCameraTarget posts a lookup to the UI thread
 * through the camera host, which answers through venueFoundListener. updateVenueAtCameraTarget
 * then stores the venue and picks the visible building closest to the camera target, and
 * updateBuildingAtCameraTarget forwards a changed building to both the FloorSelection and the
 * renderer. Every method reaches the renderer by casting the MarkerTag to MapControlImpl and
 * reaches the host by casting to MapControlCameraHost.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import androidx.annotation.MainThread;

import com.quadarix.core.MapControl.MapControlCameraHost;
import com.quadarix.core.MapControl.MapControlImpl;
import com.quadarix.core.MapControl.MapControlSelectionHost;

import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.List;

class CameraTargetTracker {

    /**
     * Cast to MapControlImpl on every use; the constructor already fails with a ClassCastException
     * for any other MarkerTag.
     */
    private MarkerTag mapControl;
    /**
     * Used as a MapControlCameraHost for renderability, the map view, the camera position, the
     * venue lookup and the selection and floor notifications.
     */
    private final CameraTargetListenerHost callbacks;
    private final LocationSelectionCallbacks selectionHost;
    private final FloorSelection cameraOps;
    /**
     * One listener instance is kept and passed on every refresh; it routes each lookup result to
     * updateVenueAtCameraTarget.
     */
    final OnVenueFoundAtCameraTargetListener venueFoundListener = venue -> CameraTargetTracker.this.updateVenueAtCameraTarget(venue);

    /**
     * Must run on the main thread. The FloorSelection is built around the renderer the map control
     * returns at construction time.
     */
    @MainThread
    CameraTargetTracker(final MarkerTag map, final CameraTargetListenerHost callbacks, final LocationSelectionCallbacks selectionHost) {

        mapControl = map;
        cameraOps = new FloorSelection(((MapControlImpl) mapControl).getClusterRenderer());
        this.callbacks = callbacks;
        this.selectionHost = selectionHost;
    }


    private void updateVenueAtCameraTarget(final MPVenue venueAtCameraTarget) {

        final boolean venueFound = (venueAtCameraTarget != null);
        // A missing venue on either side is compared as an empty id, so null against null counts
        // as unchanged and the renderer is only written on a real change; e.g. cached "A" with a
        // null result sets it to null.
        final String venueIdToFind = (venueFound ? venueAtCameraTarget.getId() : "");
        final ClusterRenderer renderer = ((MapControlImpl) mapControl).getClusterRenderer();
        final MPVenue cachedVenue = renderer.getCurrentVenue();

        final String cachedVenueId = (cachedVenue != null) ? cachedVenue.getId() : "";
        if (!venueIdToFind.equals(cachedVenueId)) {

            renderer.setCurrentVenue(venueAtCameraTarget);
        }


        if (venueFound) {
            final OnBuildingFoundAtCameraTargetListener buildingFoundListener = this::updateBuildingAtCameraTarget;

            final MPIMapProvider map = ((MapControlImpl) mapControl).getClusterRenderer().getCameraController().getMapProvider();

            MPLatLngBounds viewport = null;
            try {
                // Reading the visible region can throw IllegalStateException; it is logged and the
                // viewport stays null, which skips the building search below.
                viewport = map.getCameraOperator().getProjection().getVisibleRegion().latLngBounds;
            } catch (IllegalStateException e) {
                MPDebugLog.LogE("i4", "IllegalStateException caught: " + e.getMessage());
            }
            final MPLatLng mapCenter = map.getCameraOperator().getCameraPosition().getTarget();
            MPBuilding buildingFound = null;
            final MPBuildingCollection buildings = QuadaRix.getInstance().getBuildingCollection();
            // Needs both loaded buildings and a viewport; only buildings inside the visible bounds
            // are candidates, and the one closest to the camera target wins.
            if (buildings != null && viewport != null) {
                final List<MPBuilding> list = buildings.getBuildingsInBounds(viewport);
                if (list != null && !list.isEmpty()) {

                    buildingFound = MPBuildingCollection.getBuildingClosestToCameraTarget(mapCenter, list);
                }
            }
            // A null here, from no candidates or no viewport, clears the current building.
            buildingFoundListener.onBuildingFoundAtCameraTargetListener(buildingFound);
        } else {
            // Leaving every venue also clears the building.
            updateBuildingAtCameraTarget(null);
        }
    }


    FloorSelection getCameraController() {

        return cameraOps;
    }


    void refreshVenueAtCameraTarget() {

        // Nothing is looked up before the SDK is ready.
        if (!QuadaRix.isReady()) {
            return;
        }
        final MPBuildingCollection buildings = QuadaRix.getInstance().getBuildingCollection();
        final ClusterRenderer renderer = ((MapControlImpl) mapControl).getClusterRenderer();

        // The lookup runs only when the host can render, buildings are loaded and a map provider
        // exists; it is posted to the UI thread and its result arrives later through
        // venueFoundListener.
        if (((MapControlCameraHost) callbacks).isRenderable() && buildings != null && renderer.getCameraController().getMapProvider() != null) {
            TaskExecutor.postUi(() -> ((MapControlCameraHost) callbacks).findVenueAtCameraTarget(venueFoundListener));
        }
    }


    boolean hasBuildingWithFloor(final int floorIndex) {

        final MPBuildingCollection buildings = QuadaRix.getBuildings();
        // With no building data every floor is accepted, so floor changes are not blocked before
        // data loads.
        if (buildings == null || buildings.buildings.isEmpty()) {
            return true;
        }

        boolean ret = false;
        // True as soon as any building has the floor; the loop stops at the first match and
        // returns false only when none has it.
        for (final MPBuilding building : buildings.buildings) {
            ret = (building.hasFloorIndex(floorIndex));
            if (ret) {
                break;
            }
        }
        return ret;
    }


    void clearSelection() {

        boolean selectionCleared = false;
        final ClusterRenderer renderer = ((MapControlImpl) mapControl).getClusterRenderer();
        MPLocation selectedLocation = null;
        selectedLocation = renderer.getSelectedLocation();

        // The provider is told to deselect even when the renderer holds no selection; the host
        // hears onSelectionCleared only if a location was actually selected.
        if (((MapControlImpl) mapControl).outer.getMapProvider() != null) {
            ((MapControlImpl) mapControl).outer.getMapProvider().deselectLocation();
        }

        if (selectedLocation != null) {
            renderer.setSelectedLocation((MPLocation) null);
            // The location's own info-window flag is turned off as well.
            selectedLocation.setInfoWindowShown(false, false);
            selectionCleared = true;
        }

        if (selectionCleared) {
            ((MapControlCameraHost) callbacks).onSelectionCleared();
        }
    }


    void onFloorChanged(final int newFloor) {

        // A floor that no loaded building has is ignored, and the current floor stays as it is.
        if (!hasBuildingWithFloor(newFloor)) {
            return;
        }

        final ClusterRenderer renderer = ((MapControlImpl) mapControl).getClusterRenderer();
        // The floor is applied first, so the venue refresh and the host notification that follow
        // see the new floor.
        cameraOps.setFloor(newFloor, true);

        refreshVenueAtCameraTarget();

        ((MapControlCameraHost) callbacks).onFloorSelected();

        if (renderer.getCameraController().getMapProvider() != null) {
            final TileOverlayManager tileOverlayManager = renderer.getVenueListener();

            if (tileOverlayManager != null) {
                // The tile overlay takes the renderer's floor index as read after setFloor.
                tileOverlayManager.setFloor(renderer.getFloorIndex());
            }
        }
    }


    private void updateBuildingAtCameraTarget(final MPBuilding buildingAtCameraTarget) {

        final ClusterRenderer renderer = ((MapControlImpl) mapControl).getClusterRenderer();
        final String newBuildingId = (buildingAtCameraTarget != null ? buildingAtCameraTarget.getId() : "");

        final MPBuilding cachedBuilding = renderer.getCurrentBuilding();
        final String cachedBuildingId = (cachedBuilding != null ? cachedBuilding.getId() : "");
        // Ids are compared ignoring case, with an empty id for no building, so a change only in
        // letter case does not count as a new building.
        if (!newBuildingId.equalsIgnoreCase(cachedBuildingId)) {

            // The FloorSelection gets the building before the renderer caches it.
            cameraOps.setBuilding(buildingAtCameraTarget);
            renderer.setCurrentBuilding(buildingAtCameraTarget);
        }
    }


    /**
     * Core: perform location selection logic.
     */
    final void selectLocation(final MPLocation location, final MPSelectionBehavior behavior) {
        // The behavior is read before the null check, so it must be non-null even when clearing.
        final boolean moveCamera = behavior.getMoveCamera();
        final boolean showInfoWindow = behavior.getShowInfoWindow();
        final int animationDuration = behavior.getAnimationDuration();
        final boolean changeFloor = behavior.getAllowFloorChange();
        final boolean zoomToFit = behavior.getZoomToFit();

        // A null location clears the current selection instead of selecting.
        if (location == null) {
            clearSelection();
        } else {
            Check.checkInitialized();
            final ClusterRenderer renderer = ((MapControlImpl) mapControl).getClusterRenderer();
            // The renderer's selection is set and the listener is told before any map work, so
            // both happen even without a map provider.
            renderer.setSelectedLocation(location);

            final OnLocationSelectedListener listener = ((MapControlSelectionHost) selectionHost).getLocationSelectedListener();
            if (listener != null) {
                listener.onLocationSelected(location);
            }

            if (renderer.getCameraController().getMapProvider() != null) {
                if (changeFloor) {
                    // With floor changes allowed, this goes through onFloorChanged, which ignores
                    // floors that no building has.
                    onFloorChanged(location.getFloorIndex());
                }

                if (((MapControlImpl) mapControl).outer.getMapProvider() != null && QuadaRix.getInstance().getDisplayRuleProviderRef().get() != null) {
                    final MPDisplayRule rule = ((DisplayRuleProvider) QuadaRix.getInstance().getDisplayRuleProviderRef().get()).getLocationRule(location);
                    final MPIProjection projection = ((MapControlImpl) mapControl).outer.getMapProvider().getCameraOperator().getProjection();
                    // Counts whole zoom levels above the provider's native zoom, truncated: zoom
                    // 19.7 with native 18 gives 1.
                    int zoomOffset = (int) (projection.getZoom() - projection.getNativeZoom());

                    // Without a display rule, the provider selects the location with no view
                    // model.
                    if (rule != null) {
                        final MPLocationViewModel vm = new MPLocationViewModel(location, rule, "MIGeojson", projection.getZoom(), zoomOffset, true);

                        ((MapControlImpl) mapControl).outer.getMapProvider().selectLocation(location.getLocationId(), showInfoWindow, vm);

                    } else {
                        ((MapControlImpl) mapControl).outer.getMapProvider().selectLocation(location.getLocationId(), showInfoWindow, null);
                    }

                    final Point screenPoint = ((MapControlImpl) mapControl).outer.getMapProvider().getCameraOperator().getProjection().toScreenLocation(location.getPosition().getLatLng());
                    boolean locationIsOnScreen = true;
                    final MPPoint position = location.getPosition();
                    if (screenPoint != null) {

                        final int x = screenPoint.x;
                        final int y = screenPoint.y;

                        final View view = ((MapControlCameraHost) callbacks).getMapView();
                        // Without a map view, the method returns before any camera move.
                        if (view == null) {
                            return;
                        }

                        final int parentWidth = view.getWidth();
                        final int parentHeight = view.getHeight();

                        // A location counts as on screen when its screen point lies at least this
                        // margin inside every edge of the map view.
                        final int margin = ScreenInfo.dpToPx(RendererDefaults.iconOffset);

                        boolean contained = (x >= margin && x <= parentWidth - margin && y >= margin && y <= parentHeight - margin);

                        if (!contained) {

                            Bitmap markerBitmap = location.getMarkerBitmap();

                            int w2 = markerBitmap.getWidth();
                            int h2 = markerBitmap.getHeight();

                            int xBitmapOffset = (int) (w2 * 0.5f);
                            int yBitmapOffset = (int) (h2 * 0.5f);

                            // The anchor-size (pixels).
                            int xAnchorOffset = ScreenInfo.dpToPx(((DisplayRuleProvider) QuadaRix.getInstance().getDisplayRuleProviderRef().get()).getSolutionRule().getIconSize().getHeight());
                            // Both anchor offsets take the icon height from the solution rule, so
                            // they are equal.
                            int yAnchorOffset = ScreenInfo.dpToPx(((DisplayRuleProvider) QuadaRix.getInstance().getDisplayRuleProviderRef().get()).getSolutionRule().getIconSize().getHeight());

                            // Each value is how far the marker, centred on the point and padded by
                            // the anchor, crosses one edge: negative past the left or top,
                            // positive past the right or bottom.
                            int xOffsetLeftParent = x - xBitmapOffset - xAnchorOffset;
                            int yOffsetUpParent = y - yBitmapOffset - yAnchorOffset;

                            int xOffsetRightParent = (x + (w2 - xBitmapOffset)) - (parentWidth - xAnchorOffset);
                            int yOffsetDownParent = (y + (h2 - yBitmapOffset)) - (parentHeight - xAnchorOffset);

                            boolean isOffLeft = xOffsetLeftParent < 0;
                            boolean isOffUp = yOffsetUpParent < 0;
                            boolean isOffRight = xOffsetRightParent > 0;
                            boolean isOffDown = yOffsetDownParent > 0;

                            // Is the marker off up/down, or left/right of the parent view.
                            contained = (isOffLeft || isOffUp || isOffRight || isOffDown);

                            // ..note this is the logic to correct offset if the location is out of view..
                            if (contained) {

                                // Reached when the padded marker crosses an edge; if the point is
                                // only inside the margin band, the else branch marks the location
                                // as off screen instead.
                                final MPIProjection cameraProjection = ((MapControlImpl) mapControl).getClusterRenderer().getCameraController().getMapProvider().getCameraOperator().getProjection();

                                int xHalfParent = (parentWidth >> 1);
                                int yHalfParent = (parentHeight >> 1);

                                // This is the vector from the location's screen point to the view
                                // centre; its slopes keep every correction on the line through
                                // both points.
                                float xOffset = xHalfParent - x;
                                float yOffset = yHalfParent - y;

                                // xIsDominant means the marker crosses only the top or bottom, and
                                // yIsDominant only the left or right; both false means a corner.
                                boolean xIsDominant = (!isOffLeft && !isOffRight);
                                boolean yIsDominant = (!isOffUp && !isOffDown);

                                float xSlope = yOffset / xOffset;
                                float ySlope = xOffset / yOffset;

                                Offset2D offset = null;
                                // Example: a 1000x800 view, point (1020, 300), a 40 px marker and
                                // a 30 px anchor. The right overshoot is 1040 - 970 = 70, so
                                // xOffset becomes -70 and yOffset becomes -70 * (100 / -520) ≈
                                // 13.5.
                                if (yIsDominant) {
                                    if (isOffLeft)
                                        xOffset = -xOffsetLeftParent;
                                    else
                                        xOffset = -xOffsetRightParent;

                                    yOffset = (xSlope * xOffset);
                                    offset = new Offset2D(xOffset, yOffset);

                                } else if (xIsDominant) {
                                    if (isOffUp)
                                        yOffset = -yOffsetUpParent;
                                    else
                                        yOffset = -yOffsetDownParent;

                                    xOffset = (ySlope * yOffset);
                                    offset = new Offset2D(xOffset, yOffset);
                                } else {
                                    // Corner case: one candidate clears the horizontal overshoot
                                    // and the other the vertical one, each following the slope
                                    // towards the centre.
                                    if (isOffUp) {
                                        if (isOffLeft)
                                            xOffset = -xOffsetLeftParent;
                                        else
                                            xOffset = -xOffsetRightParent;
                                        yOffset = (xSlope * xOffset);

                                        float ya = -yOffsetUpParent;
                                        float xa = (ySlope * ya);


                                        boolean verticalDominant = Math.abs(xOffset) > Math.abs(xa);
                                        boolean horizontalDominant = Math.abs(yOffset) > Math.abs(ya);

                                        // Per axis, select the larger of the two corrections.
                                        offset = new Offset2D(verticalDominant ? xOffset : xa, horizontalDominant ? yOffset : ya);
                                    } else {

                                        if (isOffLeft)
                                            xOffset = -xOffsetLeftParent;
                                        else
                                            xOffset = -xOffsetRightParent;
                                        yOffset = (xSlope * xOffset);

                                        float ya = -yOffsetDownParent;
                                        float xa = (ySlope * ya);


                                        boolean verticalDominant = Math.abs(xOffset) > Math.abs(xa);
                                        boolean horizontalDominant = Math.abs(yOffset) > Math.abs(ya);

                                        // Per axis, select the larger of the two corrections.
                                        offset = new Offset2D(verticalDominant ? xOffset : xa, horizontalDominant ? yOffset : ya);
                                    }
                                }

                                // Negating gives the screen point for the new camera centre, on
                                // the location's side of the view centre; in the example it
                                // becomes (570, 386).
                                offset.x = -offset.x;
                                offset.y = -offset.y;

                                // The shifted centre is converted back to latitude and longitude
                                // and written into the position object passed to the camera move
                                // below.
                                final MPLatLng geo = cameraProjection.fromScreenLocation(new Point((int) (xHalfParent + offset.x), (int) (yHalfParent + offset.y)));
                                position.setLatLng(geo);

                            } else {
                                locationIsOnScreen = false;
                            }
                        }
                    }

                    // The location's bounds are fitted only while it counts as on screen, which
                    // includes the shifted case and a null screen point; otherwise the camera
                    // moves to the position.
                    if (zoomToFit && locationIsOnScreen) {
                        CameraHelper.moveCameraToBounds(renderer.getCameraController().getMapProvider(), location.getBounds(), moveCamera, 0);
                    } else {

                        final boolean infoWindow = showInfoWindow;
                        final MPCameraEventListener listener2 = new MPCameraEventListener() {

                            final MPLocation target = location;

                            @Override
                            public void onCameraEvent(MPCameraEvent event) {

                                // The info window is shown only if the renderer is on the
                                // location's floor when the camera event arrives.
                                if (((MapControlImpl) mapControl).getClusterRenderer().getFloorIndex() == target.getFloorIndex()) {
                                    target.setInfoWindowShown(true, infoWindow);
                                }
                            }
                        };
                        CameraHelper.moveCameraToPoint(renderer.getCameraController().getMapProvider(), ((MapControlCameraHost) callbacks).getCameraPosition(), position, moveCamera, 0f, animationDuration, listener2);
                    }
                }
            }
        }
    }


}
