package com.quadarix.core;

import android.graphics.Color;

/**
 * Colours of the floor selector's buttons. The defaults below are used unless overridden.
 */
interface MarkerInterface {
    default int getButtonColor() {
        return Color.WHITE;
    }

    default int getSelectedButtonColor() {
        return 0xFF3071D9;
    }

    default int getTextColor() {
        return 0xFF212121;
    }

    default int getSelectedTextColor() {
        return Color.WHITE;
    }

    default int getUserFloorTextColor() {
        return 0xFF1E88E5;
    }
}
