// Stand-in for the positioning engine's native-core event union (SWIG type); keeps what it is given.
package com.alrirex.android.sdk._internal.nativesdk;

public class EventUnion {
    public Boolean applicationFocus;
    public Boolean airplaneMode;
    // a union member is always there to read, as in the native layout
    public ConnectivityStatus connectivityStatus = new ConnectivityStatus();
    public BatteryStatus batteryStatus;
    public Boolean screenStatus;
    public Boolean powerSaveMode;
    public Boolean dozeMode;
    public ApplicationLifecycle applicationLifecycle;
    public MemoryWarning memoryWarning;
    public BLEStatus bleStatus;
    public PlatformLocationStatus platformLocationStatus;
    public WifiStatus wifiStatus;

    public void setApplicationFocus(boolean value) {
        applicationFocus = value;
    }

    public void setAirplaneMode(boolean value) {
        airplaneMode = value;
    }

    public void setConnectivityStatus(ConnectivityStatus value) {
        connectivityStatus = value;
    }

    public ConnectivityStatus getConnectivityStatus() {
        return connectivityStatus;
    }

    public void setBatteryStatus(BatteryStatus value) {
        batteryStatus = value;
    }

    public void setScreenStatus(boolean value) {
        screenStatus = value;
    }

    public void setPowerSaveMode(boolean value) {
        powerSaveMode = value;
    }

    public void setDozeMode(boolean value) {
        dozeMode = value;
    }

    public void setApplicationLifecycle(ApplicationLifecycle value) {
        applicationLifecycle = value;
    }

    public void setMemoryWarning(MemoryWarning value) {
        memoryWarning = value;
    }

    public void setBleStatus(BLEStatus value) {
        bleStatus = value;
    }

    public void setPlatformLocationStatus(PlatformLocationStatus value) {
        platformLocationStatus = value;
    }

    public void setWifiStatus(WifiStatus value) {
        wifiStatus = value;
    }
}
