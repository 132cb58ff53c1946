/*
 * Keeps a floor selector widget, the current building and the selected floor index in step, and
 * passes each settled floor index to a ClusterRenderer. attach adds the selector's view, installs
 * the change listener, fills the floor list and picks a floor; detach removes the listener and the
 * view. The selector is shown only while active, meaning not hidden and holding both a selector
 * and a building. Widget selections flow through the internal change listener to the
 * FloorSelectionListener and the renderer.
 */
package com.quadarix.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused"})
final class FloorSelection {

    private final ClusterRenderer callback;

    private MPFloorSelectorInterface selector;

    FloorSelectionListener floorListener;

    // Widget selections are acted on only while a FloorSelectionListener is set: the index is then
    // stored, the listener told and the renderer updated; with no listener the change is dropped
    // and floorIndex keeps its old value.
    private final OnFloorSelectionChangedListener floorSelectionListener = new OnFloorSelectionChangedListener() {
        @Override
        public void onFloorSelectionChanged(MPFloor floor) {
            if (floorListener != null) {
                floorIndex = floor.getFloorIndex();
                floorListener.onFloorSelected(floor);
                if (callback != null) {
                    callback.setFloorIndex(floorIndex);
                }
            }
        }
    };

    private boolean hidden = false;
    // Integer.MAX_VALUE marks that no floor is chosen, the same marker checked for a building's
    // default floor index.
    int floorIndex = Integer.MAX_VALUE;
    MPBuilding building = null;

    FloorSelection(ClusterRenderer delegate) {
        this.callback = delegate;
        if (this.callback != null) {
            this.callback.setFloorIndex(Integer.MAX_VALUE);
        }
    }

    // Picks a floor for the building and then syncs floorIndex, the selector and the renderer; a
    // null building or no match changes nothing.
    private void selectDefaultFloor(final MPBuilding building) {

        MPFloor floor = null;
        int floorZIndex = this.floorIndex; // the z-index of the floor that will be matched to a "real" floor index

        if (building != null) {
            // Keeps the stored index when the building has that floor, so switching buildings
            // stays on the same level.
            if (building.hasFloorIndex(floorZIndex)) {
                floor = building.getFloorByIndex(floorZIndex);
            } else {
                // check if we can get a default floor
                int defaultZIndex = building.getDefaultFloorIndex();
                if (defaultZIndex != Integer.MAX_VALUE) {
                    floor = building.getDefaultFloor();
                } else {
                    // in case we have no default floor and no stored floor
                    // we select the floor closest to the floor we have stored
                    int diff = Integer.MAX_VALUE;
                    // Falls back to the nearest floor index; ties keep the first entry met because
                    // the test is strict, so with a stored 3 and floors 1 and 5, whichever is
                    // iterated first wins.
                    for (Map.Entry<Integer, MPFloor> entry : building.initFloors().entrySet()) {
                        int key = entry.getKey();
                        int delta = Math.abs(key - floorZIndex);
                        if (delta < diff) {
                            floor = entry.getValue();
                            diff = delta;
                        }
                    }
                }
            }
        }

        if (floor != null) {
            floorZIndex = floor.getFloorIndex();
            this.floorIndex = floorZIndex;
            MPFloorSelectorInterface currentSelector = selector;
            if (currentSelector != null) {
                currentSelector.setSelectedFloor(floor);
            }

            final ClusterRenderer delegate = this.callback;
            if (delegate != null) {
                delegate.setFloorIndex(floorZIndex);
            }
        }
    }

    void attach(MPFloorSelectorInterface selector, ViewGroup container) {
        this.selector = selector;
        if (selector != null) {
            if (container != null) {
                View selectorView = selector.getView();
                if (selectorView != null) {
                    container.addView(selectorView);
                }
            }

            // The selector takes the renderer's index before the change listener is attached;
            // filling the list and choosing the floor for the current building follow.
            selector.setSelectedFloorByZIndex(callback.getFloorIndex());
            selector.setOnFloorSelectionChangedListener(floorSelectionListener);
            updateFloorList(building);
            selectDefaultFloor(building);
        }
    }

    MPFloorSelectorInterface getSelector() {
        return selector;
    }

    void detach() {
        // Removes the change listener before the view and clears the floor listener as well; does
        // nothing when no selector is attached.
        MPFloorSelectorInterface selector = this.selector;
        if (selector != null) {
            selector.setOnFloorSelectionChangedListener(null);
            View v = selector.getView();
            if (v != null) {
                ViewParent parent = v.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(v);
                }
            }

            this.selector = null;
            this.setFloorListener(null);
        }
    }

    void updateFloorList(MPBuilding building) {
        MPFloorSelectorInterface selector = this.selector;
        if (selector == null) {
            return;
        }

        if (building == null || building.getFloors().isEmpty()) {
            selector.setList(null);
        } else {
            List<MPFloor> floors = building.getFloors();
            selector.setList(floors);
        }

        // The list is set even while inactive, but shown only while active.
        boolean show = isActive();
        selector.show(show, true);
    }

    void setUserFloor(int index) {
        MPFloorSelectorInterface selector = this.selector;
        if (selector != null) {
            selector.setUserPositionFloor(index);
        }
    }

    void setFloorListener(FloorSelectionListener listener) {
        if (listener == null) {
            this.floorListener = null;
        } else {
            this.floorListener = listener;
        }
    }

    void setBuilding(MPBuilding building) {
        // A null building counts as an empty ID and IDs are compared ignoring case; only a changed
        // ID refreshes the list and the floor.
        String currentBuildingId = (building != null ? building.getId() : "");
        String oldBuildingId = (this.building != null ? this.building.getId() : "");
        this.building = building;
        if (!currentBuildingId.equalsIgnoreCase(oldBuildingId)) {
            updateFloorList(building);
            selectDefaultFloor(building);
        }
    }

    void onZoomChanged(float zoom) {
        if (isActive()) {
            selector.zoomLevelChanged(zoom);
        }
    }

    void setFloor(int index, boolean forceSelect) {
        // floorIndex and the renderer update on every call; the selector moves only when active
        // and either the index changed, forceSelect is set or auto floor change is enabled.
        boolean changed = this.floorIndex != index;
        this.floorIndex = index;

        if (isActive() && (selector.isAutoFloorChangeEnabled() || forceSelect || changed)) {
            selector.setSelectedFloorByZIndex(index);
        }

        final ClusterRenderer delegate = this.callback;
        if (delegate != null) {
            delegate.setFloorIndex(this.floorIndex);
        }
    }

    // FloorSelection is not hidden and has both a selector and a building
    private boolean isActive() {
        return !hidden && (selector != null) && (building != null);
    }

    boolean isHidden() {
        return this.hidden;
    }

    // Inactive, any attached selector is hidden with false passed for both flags.
    void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (isActive()) {
            this.selector.show(true, true);
        } else {
            MPFloorSelectorInterface currentSelector = this.selector;
            if (currentSelector != null) {
                currentSelector.show(false, false);
            }
        }
    }

}
