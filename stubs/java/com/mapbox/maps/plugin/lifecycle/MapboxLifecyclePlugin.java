// Stands in for the Mapbox Maps SDK class com.mapbox.maps.plugin.lifecycle.MapboxLifecyclePlugin.
package com.mapbox.maps.plugin.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import com.mapbox.maps.MapboxLifecycleObserver;

/** Passes the lifecycle of the activity that hosts the view on to the observer. */
public class MapboxLifecyclePlugin {

    /**
     * Follows the callbacks of the hosting Activity, whereas the SDK plugin observes the view's
     * lifecycle owner, so a map inside a fragment is not stopped with that fragment here.
     */
    public void registerLifecycleObserver(View mapView, MapboxLifecycleObserver observer) {
        Activity host = activityOf(mapView.getContext());
        // A context that wraps no Activity leaves the observer without any calls at all.
        if (host == null) {
            return;
        }
        ComponentCallbacks memory = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                observer.onLowMemory();
            }
        };
        host.registerComponentCallbacks(memory);
        host.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (activity == host) {
                    observer.onStart();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity == host) {
                    observer.onStop();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == host) {
                    observer.onDestroy();
                    host.unregisterComponentCallbacks(memory);
                    host.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
