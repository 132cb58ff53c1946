package com.quadarix.core;

/**
 * What a route leg's end label takes from the nearest matching location.
 */
public enum MPContextualInfoScope {
    /**
     * The location's icon, with the default label text.
     */
    ICON,
    /**
     * The location's name, with the default icon.
     */
    NAME,
    /**
     * Both the location's icon and its name.
     */
    ICON_NAME
}
