package com.quadarix.core;

/**
 * Selection and floor-selection calls the managers make on the MapControl.
 */
interface MapControlUiHost {
    void deselectLocation();

    FloorSelection getFloorSelection();

    OnVenueFoundAtCameraTargetListener getVenueFoundListener();

    boolean isSelectable(MPLocation location);

    void selectLocation(MPLocation location, MPSelectionBehavior selectionBehaviour);

    void selectLocation(String locationId, MPSelectionBehavior selectionBehavior);
}
