/*
 * Measures frame rate from Android Choreographer frame callbacks and keeps recent samples for
 * statistics. FPSCounter is a fluent wrapper that configures one static Counter and then starts or
 * stops it. Counter re-posts itself every frame, counts frames over a window in milliseconds and
 * pushes the computed rate to its listeners. FPSMeasure is a synchronized ring buffer of the
 * latest interval samples, with Gson names for serialization, a running count of samples below a
 * limit, and min, max and mean over the buffered samples.
 */
package com.quadarix.stdapp.ui.debug;

import android.view.Choreographer;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FPS {
    public static class FPSCounter {

        public interface Listener {
            void update(final float fps);
        }

        public static class Counter implements Choreographer.FrameCallback {
            private final List<Listener> listeners = new ArrayList<>();
            private long frameStartTime = 0;
            private int framesRendered = 0;
            /**
             * This is a window in milliseconds, compared against the elapsed time in doFrame; it
             * is not a frame count.
             */
            private int interval = 500;
            private final Choreographer choreographer = Choreographer.getInstance();

            private Counter() {
                //- empty
            }

            public void start() {
                choreographer.postFrameCallback(this);
            }

            public void stop() {
                // Zeroing the start time makes the next frame after a restart open a fresh window
                // instead of measuring across the pause. Listeners are cleared too, so they must
                // be added again before restarting.
                frameStartTime = 0;
                framesRendered = 0;
                listeners.clear();
                choreographer.removeFrameCallback(this);
            }

            public void addListener(final Listener listener) {
                listeners.add(listener);
            }

            public void setInterval(final int interval) {
                this.interval = interval;
            }

            @Override
            public void doFrame(final long frameTimeNanos) {
                final long now = TimeUnit.NANOSECONDS.toMillis(frameTimeNanos);
                // The first frame only records the window start, since there is no earlier time to
                // measure from.
                if (frameStartTime > 0) {
                    final long delta = (now - frameStartTime);
                    framesRendered++;
                    if (delta > interval) {
                        // Example: 30 frames over a 510 ms window with interval 500 gives
                        // 1000*30/510, about 58.8 fps.
                        final float fps = ((1000 * framesRendered) / (float) delta);

                        frameStartTime = now;
                        framesRendered = 0;
                        for (final Listener f : listeners) {
                            f.update(fps);
                        }
                    }
                } else {
                    frameStartTime = now;
                }
                // Re-posting is needed because each posted callback runs only once; without it
                // counting stops after one frame.
                choreographer.postFrameCallback(this);
            }
        }

        private static Counter counter;

        private FPSCounter() {
            // The counter is static, so each setup() replaces it and all instances then act on the
            // newest Counter.
            counter = new Counter();
        }

        public static FPSCounter setup() {
            return new FPSCounter();
        }

        public FPSCounter interval(final int inteval) {
            counter.setInterval(inteval);
            return this;
        }

        public FPSCounter listener(final Listener l) {
            counter.addListener(l);
            return this;
        }

        public void start() {
            counter.start();
        }

        public void stop() {
            counter.stop();
        }
    }


    public static class FPSMeasure {
        @SerializedName("measures")
        private final float[] arr;
        @SerializedName("janks")
        private int jank;
        @SerializedName("jankLimit")
        private final float jankLimit;
        @SerializedName("count")
        private long count;
        @SerializedName("interval")
        private final int interval;

        /**
         * Here interval is the number of samples kept, and it is also the buffer length; zero
         * would make the modulo in update throw ArithmeticException.
         */
        public FPSMeasure(int interval, float jankLimit) {
            this.count = 0;
            this.jank = 0;
            this.interval = interval;
            this.jankLimit = jankLimit;
            this.arr = new float[interval];
        }

        public synchronized void update(float fps) {
            // The count is increased before indexing, so the first sample lands in slot 1. With
            // interval 4, samples one to three fill slots 1 to 3 and the fourth wraps to slot 0.
            count++;
            if (fps < jankLimit) {
                // The jank total covers every sample since construction, not just the buffered
                // ones.
                jank++;
            }
            arr[(int) (count % interval)] = fps;
        }

        public synchronized float getMin() {
            // With no samples the loops read nothing and Float.MAX_VALUE is returned.
            float min = Float.MAX_VALUE;
            // Walks down from the newest slot; slot 0 is read only once the buffer has wrapped (it
            // is written on the interval-th update).
            for (int i = (int) (count % interval); i >= (count < interval ? 1 : 0); i--) {
                if (arr[i] < min) {
                    min = arr[i];
                }
            }
            // Once at least interval samples exist, the slots after the newest one to the end are
            // scanned as well, so each of the last interval samples is read once.
            if (count >= interval) {
                int start = (int) (count % interval);
                for (int i = start + 1; i < arr.length; i++) {
                    if (arr[i] < min) {
                        min = arr[i];
                    }
                }
            }
            return min;
        }

        public synchronized float getMax() {
            // Starting at zero makes an empty buffer return 0.
            float max = 0.0f;
            for (int i = (int) (count % interval); i >= (count < interval ? 1 : 0); i--) {
                if (arr[i] > max) {
                    max = arr[i];
                }
            }
            if (count >= interval) {
                int start = (int) (count % interval);
                for (int i = start + 1; i < arr.length; i++) {
                    if (arr[i] > max) {
                        max = arr[i];
                    }
                }
            }
            return max;
        }

        public synchronized int getJank() {
            return jank;
        }

        public synchronized float getMean() {
            float sum = 0;
            // This local count shadows the field and holds how many slots were summed.
            int count = 0;
            for (int i = (int) (this.count % interval); i >= (this.count < interval ? 1 : 0); i--) {
                count++;
                sum += arr[i];
            }
            if (this.count >= interval) {
                int start = (int) (this.count % interval);
                for (int i = start + 1; i < arr.length; i++) {
                    count++;
                    sum += arr[i];
                }
            }
            // With no samples, count here is 0 and the result is NaN.
            return sum / count;
        }
    }
}
