// Stand-in for the Google Maps SDK class com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

/**
 * The map's controls; the stand-in keeps the settings and shows no controls.
 */
public final class UiSettings {

    private boolean indoorLevelPickerEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public boolean isIndoorLevelPickerEnabled() {
        return indoorLevelPickerEnabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        this.indoorLevelPickerEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }
}
