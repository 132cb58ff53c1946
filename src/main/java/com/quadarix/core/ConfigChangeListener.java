/*
 * Android component callback that, on a non-null configuration change, logs the new configuration
 * and has the shared QuadaRix lifecycle helper update the density; the memory callbacks do
 * nothing.
 */
package com.quadarix.core;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

class ConfigChangeListener implements ComponentCallbacks2 {

    public ConfigChangeListener() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MPDebugLog.LogI("QuadaRix", "EXTERNAL EVENT - onApplicationConfigurationChanged: " + newConfig);
        if (newConfig != null) {
            QuadaRix.getInstance().lifecycleHelper.updateDensity();
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
    }

}
