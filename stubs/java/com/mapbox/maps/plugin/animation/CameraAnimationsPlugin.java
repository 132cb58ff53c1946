// Stands in for the Mapbox Maps SDK class com.mapbox.maps.plugin.animation.CameraAnimationsPlugin.
package com.mapbox.maps.plugin.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapboxMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera animations: each one moves the camera at once; its start is reported to the listeners at once and its end
 * afterwards on the main thread, as a real animation ends on a later frame.
 */
public class CameraAnimationsPlugin {
    private final MapboxMap map;
    private final List<CameraAnimationsLifecycleListener> lifecycleListeners = new ArrayList<>();

    public CameraAnimationsPlugin(MapboxMap map) {
        this.map = map;
    }

    public void addCameraAnimationsLifecycleListener(CameraAnimationsLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    /**
     * Unlike the SDK, this never starts the animator. The camera jumps to its target, no update
     * listener runs, and a later call reports no interrupting or cancelling of this one.
     */
    public void flyTo(CameraOptions camera, MapAnimationOptions animationOptions) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        if (animationOptions != null && animationOptions.getDuration() != null) {
            animator.setDuration(animationOptions.getDuration());
        }
        Animator.AnimatorListener listener = animationOptions != null ? animationOptions.getAnimatorListener() : null;
        List<CameraAnimatorType> types = new ArrayList<>();
        if (camera.getCenter() != null) {
            types.add(CameraAnimatorType.CENTER);
        }
        if (camera.getZoom() != null) {
            types.add(CameraAnimatorType.ZOOM);
        }
        if (camera.getBearing() != null) {
            types.add(CameraAnimatorType.BEARING);
        }
        if (camera.getPitch() != null) {
            types.add(CameraAnimatorType.PITCH);
        }
        if (camera.getPadding() != null) {
            types.add(CameraAnimatorType.PADDING);
        }
        List<CameraAnimationsLifecycleListener> observers = new ArrayList<>(lifecycleListeners);
        for (CameraAnimatorType type : types) {
            for (CameraAnimationsLifecycleListener observer : observers) {
                // The owner is always null here. The SDK passes the owner set in the animation
                // options.
                observer.onAnimatorStarting(type, animator, null);
            }
        }
        if (listener != null) {
            listener.onAnimationStart(animator);
        }
        map.setCamera(camera);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (CameraAnimatorType type : types) {
                for (CameraAnimationsLifecycleListener observer : observers) {
                    observer.onAnimatorEnding(type, animator, null);
                }
            }
            if (listener != null) {
                listener.onAnimationEnd(animator);
            }
        });
    }
}
