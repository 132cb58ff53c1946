/*
 * Contract for a floor selector view that receives the floor list, the selected floor, the user's
 * floor and zoom changes, and reports selections to a listener.
 */
package com.quadarix.core;

import android.view.View;

import java.util.List;

public interface MPFloorSelectorInterface {
    void setOnFloorSelectionChangedListener(OnFloorSelectionChangedListener listener);

    void setList(List<MPFloor> floors);

    void setUserPositionFloor(int floorIndex);

    void setSelectedFloor(MPFloor floor);

    /**
     * Selects by the floor's index value.
     */
    void setSelectedFloorByZIndex(int floorIndex);

    void zoomLevelChanged(float newZoom);

    void show(boolean showFloorSelectorButton, boolean showFloorSelectorGroups);

    boolean isAutoFloorChangeEnabled();

    View getView();
}
