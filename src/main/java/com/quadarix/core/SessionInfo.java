/*
 * Describes the device and one session for log packages, serialized by Gson under its annotated
 * names. Device fields are filled once in the constructor. startSession sets the start time and a
 * fresh random id, and endSession sets the end time, so a session id exists only after
 * startSession.
 */
package com.quadarix.core;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

class SessionInfo {

    @SerializedName("deviceModel")
    private final String deviceModel;
    @SerializedName("deviceBrand")
    private final String deviceBrand;
    @SerializedName("deviceType")
    private final String deviceType;
    @SerializedName("deviceOS")
    private String deviceOS;
    @SerializedName("deviceOSVersion")
    private final String deviceOsVersion;
    @SerializedName("deviceUserAgent")
    private final String deviceUserAgent;
    @SerializedName("component")
    private final String component;
    @SerializedName("componentVersion")
    private final String componentVersion;
    @SerializedName("hostApplicationName")
    private final String hostApplicationName;
    @SerializedName("sessionId")
    private String sessionId;
    /**
     * This field is serialized as sessionStartDate, a name that differs from the field's own.
     */
    @SerializedName("sessionStartDate")
    private String sessionStart;
    @SerializedName("sessionEnd")
    private String sessionEnd;

    SessionInfo(Context context) {
        deviceUserAgent = null;
        deviceOS = "android";
        component = "android SDK";
        componentVersion = MPSDKVersion.getSDKVersion();
        // deviceModel takes Build.DEVICE, and deviceOsVersion below takes the API level as text,
        // such as "34" for level 34.
        deviceModel = Build.DEVICE;
        deviceBrand = Build.MANUFACTURER;
        deviceType = (FormatUtils.isTablet(context)) ? "tablet" : "mobile";
        deviceOsVersion = String.valueOf(Build.VERSION.SDK_INT);
        hostApplicationName = context.getPackageName();
    }

    void startSession() {
        sessionStart = HttpDateFormat.nowIso8601();
        sessionId = UUID.randomUUID().toString();
    }

    void endSession() {
        sessionEnd = HttpDateFormat.nowIso8601();
    }
}
