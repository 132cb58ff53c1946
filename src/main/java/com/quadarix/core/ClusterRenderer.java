/*
 * Keeps the map's mutable view state: markers keyed by cluster id, the current location list,
 * venue, building, floor indexes, the selected location, and the position and tracking flags.
 * Floor indexes start at Integer.MAX_VALUE as a "no floor chosen yet" sentinel. While the sentinel
 * holds, setting a venue or building asks the map control to select that venue's or building's
 * default floor. The venue and building setters notify the core manager's found-listeners only
 * when the id actually changes. Position updates reach the selection and data managers through a
 * task posted to the UI thread.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Internal holder of the map's current venue, building, floor, selection and marker state.
 */

class ClusterRenderer {

    /* ----- Instance fields ----- */

    private final HashMap<String, LocationCluster> markersById;
    /**
     * Built from the same map control in the constructor and never replaced.
     */
    private final CameraState cameraController;
    private final MapControl mapControl;
    private final List<MPLocation> locations;
    private TileOverlayManager venueListener;
    private boolean initialized;
    /**
     * Holds the floor index from before the latest setFloorIndex call.
     */
    private int previousFloorIndex;
    private MPPositionResultInterface positionResult;
    private boolean positionLocked;
    private boolean trackingEnabled;
    private boolean userPositionShown;
    private MPVenue currentVenue;
    private MPBuilding currentBuilding;
    private MPLocation selectedLocation;
    private int floorIndex;
    private boolean destroyed;
    /** Set while the clusterer rebuilds the markers of a render pass */
    private volatile boolean busy;

    /* ----- Constructor ----- */

    ClusterRenderer(MapControl mapControl) {
        this.markersById = new HashMap<String, LocationCluster>();
        this.floorIndex = Integer.MAX_VALUE;
        this.mapControl = mapControl;
        this.locations = new ArrayList<MPLocation>();
        cameraController = new CameraState(mapControl);
        // Both floor indexes start at the sentinel, so after the first setFloorIndex(2) the
        // previous index still reads Integer.MAX_VALUE.
        this.previousFloorIndex = Integer.MAX_VALUE;
        this.floorIndex = Integer.MAX_VALUE;
    }

    /* ----- API ----- */

    /**
     * Passes the floor of the new position on the UI thread and hands the position on.
     */
    final void notifyPositionChanged(MPPositionResultInterface mppri) {

        // Without a context the position is dropped here; setPositionResult has already stored it.
        if (this.mapControl.getContext() == null) return;

        // With no map provider nothing is posted, so neither manager sees this position.
        if (this.cameraController.getMapProvider() != null) {

            Runnable task = () -> {
                Integer floorId = Integer.MAX_VALUE;
                // A null position counts as having no floor.
                boolean hasFloor = mppri != null ? mppri.hasFloor() : false;
                if (hasFloor) {
                    floorId = mppri.getFloorIndex();
                }

                // Without a floor the user floor is set to 0, so the sentinel start value of
                // floorId never reaches setUserFloor.
                mapControl.getSelectionManager().getCameraController().setUserFloor(hasFloor ? floorId : 0);
                // The data manager gets the same position object, null included.
                mapControl.getDataManager().updatePosition(mppri);

            };
            TaskExecutor.postUi(task);
        }
    }

    MPBuilding getCurrentBuilding() {
        return this.currentBuilding;
    }

    MPVenue getCurrentVenue() {
        return currentVenue;
    }

    List<MPLocation> getLocations() {
        // Returns the list this class keeps, not a copy; setLocations refills it in place, so a
        // held reference sees later changes.
        return locations;
    }

    boolean isPositionLocked() {
        return positionLocked;
    }

    void addMarker(LocationCluster marker) {
        // A marker whose id is already present replaces the earlier one.
        markersById.put(marker.getClusterId(), marker);
    }

    void clearMarkers() {
        this.markersById.clear();
    }

    void setPositionResult(MPPositionResultInterface positionResult) {
        this.positionResult = positionResult;
        notifyPositionChanged(positionResult);
    }

    void setVenueListener(TileOverlayManager venueListener) {
        this.venueListener = venueListener;
    }

    void setFloorIndex(int floorIndex) {
        // The old value is recorded even when the new index equals it, so calling twice with 3
        // leaves both indexes at 3.
        this.previousFloorIndex = this.floorIndex;
        this.floorIndex = floorIndex;
    }

    void setSelectedLocation(MPLocation selectedLocation) {
        // A non-null location becomes selected and shows its info window, and the previously
        // selected location's flag is not touched on this path; null hides the current one's
        // window and clears the selection.
        if (selectedLocation != null) {
            this.selectedLocation = selectedLocation;
            this.selectedLocation.setInfoWindowShown(true, false);
        } else {
            if (this.selectedLocation != null) {
                this.selectedLocation.setInfoWindowShown(false, false);
            }
            this.selectedLocation = null;
        }
    }

    boolean isInitialized() {
        return initialized;
    }

    void setPositionLocked(boolean positionLocked) {
        this.positionLocked = positionLocked;
    }

    void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
        // The flag is stored before the data manager is asked to refresh the position.
        this.mapControl.getDataManager().refreshPosition();
    }

    int getPreviousFloorIndex() {
        return previousFloorIndex;
    }

    MPLocation getSelectedLocation() {
        return selectedLocation;
    }

    LocationCluster getMarker(String clusterId) {
        return markersById.get(clusterId);
    }

    boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    boolean isUserPositionShown() {
        return userPositionShown;
    }

    void showUserPosition(boolean show) {
        this.userPositionShown = show;
    }

    TileOverlayManager getVenueListener() {
        return venueListener;
    }

    void setCurrentVenue(MPVenue currentVenue) {

        // A null venue maps to an empty id, so the comparison below needs no null checks: null to
        // null fires nothing, while a venue to null fires the listener with null.
        String venueId = "";
        if (currentVenue != null) {
            venueId = currentVenue.getId();
        }
        String previousVenueId = "";
        if (this.currentVenue != null) {
            previousVenueId = this.currentVenue.getId();
        }

        // The default floor is chosen only while the floor index is still the sentinel.
        if (this.floorIndex == Integer.MAX_VALUE) {
            if (currentVenue != null) {
                this.mapControl.selectFloor(currentVenue.getDefaultFloor());
            }
        }

        if (this.venueListener != null) {
            // A null venue is not passed to the venue listener, though the current venue is still
            // cleared below.
            if (currentVenue != null) {
                this.venueListener.setVenue(currentVenue);
            }
        }

        // Stored before notifying, so a listener that reads getCurrentVenue sees the new venue.
        this.currentVenue = currentVenue;

        if (!venueId.equals(previousVenueId)) {
            OnVenueFoundAtCameraTargetListener listener = mapControl.getCoreManager().getVenueFoundListener();
            if (listener != null) {
                listener.onVenueFoundAtCameraTargetListener(this.currentVenue);
            }
        }
    }

    CameraState getCameraController() {
        return cameraController;
    }

    void setCurrentBuilding(MPBuilding currentBuilding) {

        String buildingId = "";
        if (currentBuilding != null) {
            buildingId = currentBuilding.getId();
        }
        String previousBuildingIndex = "";
        if (this.currentBuilding != null) {
            previousBuildingIndex = this.currentBuilding.getId();
        }

        // As with venues, the building's default floor index is chosen only while the floor index
        // is the sentinel.
        if (this.floorIndex == Integer.MAX_VALUE) {
            if (currentBuilding != null) {
                this.mapControl.selectFloor(currentBuilding.getDefaultFloorIndex());
            }
        }

        this.currentBuilding = currentBuilding;
        // Ids compare as strings, with empty standing for null, so setting the same building again
        // notifies nobody.
        if (!buildingId.equals(previousBuildingIndex)) {
            OnBuildingFoundAtCameraTargetListener listener = this.mapControl.getCoreManager().getBuildingFoundListener();
            if (listener != null) {
                listener.onBuildingFoundAtCameraTargetListener(this.currentBuilding);
            }
        }
    }

    int getFloorIndex() {
        return floorIndex;
    }

    void setLocations(List<MPLocation> locations) {
        this.locations.clear();
        this.locations.addAll(locations);
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    boolean isBusy() {
        return busy;
    }

    /**
     * The field is volatile, so a value written on one thread is visible to isBusy on another.
     */
    void setBusy(boolean busy) {
        this.busy = busy;
    }

}
