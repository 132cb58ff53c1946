package com.alrirex.android.sdk._internal;

import com.alrirex.android.sdk._internal.nativesdk.FloatArray16;

/**
 * A helper class that keeps a hard reference to the
 * arguments needed to log the camera-to-world matrix.
 */
public final class MatrixLogTask implements Runnable {
    /**
     * Keeps the engine and matrix referenced until run is called, which passes the matrix to the
     * native SDK.
     */
    public final ArEngine engine;
    public final FloatArray16 matrix;

    public MatrixLogTask(ArEngine engine, FloatArray16 matrix) {
        this.engine = engine;
        this.matrix = matrix;
    }

    @Override
    public void run() {
        engine.nativeSdk.logArCameraToWorldMatrix(matrix);
    }
}
