// Stand-in for the positioning SDK's engine; keeps what it is given and runs nothing.
package com.alrirex.android.sdk._internal;

import com.alrirex.android.sdk._internal.nativesdk.FloatArray16;
import com.alrirex.android.sdk._internal.nativesdk.LogLevel;

import java.util.ArrayList;
import java.util.List;

public class ArEngine {
    public boolean running;
    public boolean started;
    public boolean stopped;
    public boolean crashed;
    public Logger logger = new Logger();
    public SampleSink sampleSink = new SampleSink();
    public NativeSdk nativeSdk = new NativeSdk();
    public FrameSink frameSink = new FrameSink();
    public final List<Runnable> submitted = new ArrayList<>();

    public void submit(Runnable task, boolean priority) {
        submitted.add(task);
    }

    public static class Logger {
        public final List<String> messages = new ArrayList<>();

        public void log(LogLevel level, String message) {
            messages.add(level + ": " + message);
        }
    }

    public static class SampleSink {
        public final List<double[]> samples = new ArrayList<>();

        public void deliverSample(long timestamp, double value) {
            samples.add(new double[]{timestamp, value});
        }
    }

    public static class NativeSdk {
        public final List<FloatArray16> matrices = new ArrayList<>();

        public void logArCameraToWorldMatrix(FloatArray16 matrix) {
            matrices.add(matrix);
        }
    }

    public static class FrameSink {
        public final List<byte[]> frames = new ArrayList<>();

        public void write(byte[] bytes) {
            frames.add(bytes);
        }
    }

    public static class FrameHandler {
        public ArEngine engine;
        public ArEngine owner;
    }
}
