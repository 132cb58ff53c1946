package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.HashMap;

/**
 * Callback for a batch of loaded images. Parameters: the loaded image batch items by key. Error object.
 */

public interface OnMultipleImagesLoadedListener {
    /**
     * Delivers all loaded batch items keyed by their image key, and the error, in one call.
     */
    void onResult(HashMap<String, MPImageBatchItem> imageBatchItems, MIError error);
}
