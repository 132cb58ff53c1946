package com.quadarix.core;

import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;

/**
 * Callback for a single loaded image, with the bitmap and an error in one callback.
 */
public interface OnSingleImageLoadedListener {
    /**
     * Delivers the loaded bitmap and the error together in a single callback.
     */
    void onResult(Bitmap bitmap, MIError miError);
}
