package com.quadarix.core;

/**
 * Renaming a constant changes its name() and valueOf() string.
 */
public enum MPSolutionDisplayRule {
    /**
     * {@hide}
     * Used to display the building outline above the selected venue
     */
    BUILDING_OUTLINE,
    /**
     * {@hide}
     * Used to highlight the selected location
     */
    SELECTION_HIGHLIGHT,
    /**
     * {@hide}
     * Used to display the user's location on the map
     */
    POSITION_INDICATOR;
}
