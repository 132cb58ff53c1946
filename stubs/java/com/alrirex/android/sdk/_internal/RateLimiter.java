// Stand-in for the positioning SDK's rate limiter.
package com.alrirex.android.sdk._internal;

public class RateLimiter {

    public static class Interval {
        public final int millis;

        public Interval(int millis) {
            this.millis = millis;
        }
    }
}
