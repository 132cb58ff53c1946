package com.quadarix.core;

import java.util.List;

/**
 * The MapControl's state as the managers read it: locations, floor selector, control state and
 * cluster renderer.
 */
interface MarkerTag {
    List<MPLocation> getLocations();

    MPFloorSelectorInterface getFloorSelector();

    ControlState getControlState();

    ClusterRenderer getClusterRenderer();
}
