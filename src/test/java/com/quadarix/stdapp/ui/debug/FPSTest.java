/*
 * Tests the debug frame-rate tools: a counter fed frame times through its static frame callback,
 * and a measure kept over a fixed number of the latest samples.
 */
package com.quadarix.stdapp.ui.debug;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FPSTest {

    @Test
    public void counterReportsFrameRateEachIntervalUntilStopped() throws Exception {
        List<Float> reports = new ArrayList<>();
        FPS.FPSCounter counter = FPS.FPSCounter.setup().interval(200).listener(reports::add);
        // The callback lives in a static field (hence get(null)), so the test can feed it exact
        // frame times instead of waiting for real frames.
        Field field = FPS.FPSCounter.class.getDeclaredField("counter");
        field.setAccessible(true);
        FPS.FPSCounter.Counter frames = (FPS.FPSCounter.Counter) field.get(null);

        // 20 ms frames: the first only starts the clock, the 11th frame after it passes 200 ms.
        for (int i = 0; i <= 12; i++) {
            frames.doFrame(TimeUnit.MILLISECONDS.toNanos(1000 + 20L * i));
        }
        assertEquals(1, reports.size());
        // 50 fps is 1000 ms divided by the 20 ms frame spacing.
        assertEquals(50f, reports.get(0), 0.01f);

        counter.stop();
        // These 25 frames span 480 ms, more than two intervals, so any report would show up here.
        for (int i = 0; i <= 24; i++) {
            frames.doFrame(TimeUnit.MILLISECONDS.toNanos(5000 + 20L * i));
        }
        assertEquals(1, reports.size());
    }

    @Test
    public void measureKeepsMinMaxMeanAndJanks() {
        FPS.FPSMeasure measure = new FPS.FPSMeasure(4, 30f);
        measure.update(60f);
        measure.update(20f);
        measure.update(50f);
        assertEquals(20f, measure.getMin(), 0f);
        assertEquals(60f, measure.getMax(), 0f);
        // Only three samples are given, so the mean is (60 + 20 + 50) / 3 ≈ 43.33, and only 20
        // falls under the 30 threshold.
        assertEquals(130f / 3, measure.getMean(), 1e-4f);
        assertEquals(1, measure.getJank());
    }

    @Test
    public void wrappedMeasureReadsEachOfTheLastSamplesOnce() {
        FPS.FPSMeasure measure = new FPS.FPSMeasure(5, 24f);
        for (float fps : new float[] {58f, 40f, 60f, 45f, 12f, 55f}) {
            measure.update(fps);   // 12 lands in slot 0, 55 overwrites 58
        }
        assertEquals(12f, measure.getMin(), 0f);
        assertEquals(60f, measure.getMax(), 0f);
        // The last five samples are 40, 60, 45, 12 and 55, which sum to 212, so the mean is 212 /
        // 5 = 42.4, with min 12 and max 60.
        assertEquals(42.4f, measure.getMean(), 1e-4f);
    }
}
