package com.quadarix.core;

import java.util.List;

/**
 * Interface for providing images from multiple urls
 *
 */
public interface MPImageProviderInterface {
    /**
     * Drops all cached images and stored failures; the executor keeps running.
     */
    void clearCache();

    /**
     * Loads one image; an empty or blank url is answered at once with error 4000 and no network
     * call.
     */
    void loadImageAsync(final String imageUrl, final OnSingleImageLoadedListener listener);

    /**
     * Asynchronously load images from a list of urls.
     * The listener is given a Map of image urls and imageItems (batch item).
     * Results are cached in memory for faster retrieval if called with the same image url again.
     *
     * @param imageUrlList List of images urls to be loaded.
     * @param listener     The listener to call when the operation is completed.
     */
    void loadImagesAsync(final List<String> imageUrlList, final OnMultipleImagesLoadedListener listener);

    /**
     * Clears the cache and shuts down the image loading executor.
     */
    void terminate();
}
