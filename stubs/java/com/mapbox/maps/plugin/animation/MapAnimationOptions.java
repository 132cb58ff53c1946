// Stands in for the Mapbox Maps SDK class com.mapbox.maps.plugin.animation.MapAnimationOptions.
package com.mapbox.maps.plugin.animation;

import android.animation.Animator;

/**
 * Keeps only a duration and a listener; the SDK class also has an owner, a start delay and an
 * interpolator.
 */
public final class MapAnimationOptions {
    private final Long duration;
    private final Animator.AnimatorListener animatorListener;

    private MapAnimationOptions(Builder b) {
        duration = b.duration;
        animatorListener = b.animatorListener;
    }

    public Long getDuration() { return duration; }

    public Animator.AnimatorListener getAnimatorListener() { return animatorListener; }

    public static final class Builder {
        private Long duration;
        private Animator.AnimatorListener animatorListener;

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder animatorListener(Animator.AnimatorListener animatorListener) {
            this.animatorListener = animatorListener;
            return this;
        }

        public MapAnimationOptions build() {
            return new MapAnimationOptions(this);
        }
    }
}
