/*
 * Loads bitmaps for lists of URLs on a thread pool and keeps the finished results in a URL-keyed
 * in-memory map. loadImageAsync wraps one URL in a list and forwards it to loadImagesAsync.
 * loadImagesAsync serves URLs that already have a cached bitmap from the cache and creates a
 * loader for the rest. It then submits a task that registers a callback on each loader; once every
 * expected URL has answered, the listener gets the whole result map and that map is merged into
 * the cache. The executor is created on the first load after construction or terminate, and
 * terminate clears the cache and shuts the executor down.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides images loaded from urls, with an in-memory cache.
 *
 */
public class MPImageProvider implements MPImageProviderInterface
{
    private ThreadPoolExecutor executor;
    private final HashMap<String, MPImageBatchItem> cache;
    /**
     * Starts true so that the first load builds the executor. terminate sets it back to true, and
     * a task that runs while it is set returns without doing anything.
     */
    private boolean terminated;

    MPImageProvider() {
        cache = new HashMap<>();
        terminated = true;
    }

    @Override
    public void clearCache() {
        cache.clear();
    }

    @Override
    public void loadImageAsync(final String imageUrl, final OnSingleImageLoadedListener listener)
    {
        if ( imageUrl.isEmpty() || imageUrl.trim().length() == 0 ) {
            listener.onResult(null, new MIError(4000, "loadImageAsync - Empty or null imageUrl"));
            return;
        }

        List<String> imageUrlList = Collections.singletonList(imageUrl);
        loadImagesAsync(imageUrlList, (imageBatch, error1) -> {
            if (imageBatch != null) {
                MPImageBatchItem batchItem = imageBatch.get(imageUrl);
                if (batchItem.getBitmap() != null) {
                    listener.onResult(batchItem.getBitmap(), error1);
                    return;
                }
            }
            listener.onResult(null, error1);
        });
    }

    @Override
    public void loadImagesAsync(final List<String> imageUrlList, final OnMultipleImagesLoadedListener listener) {
        if (imageUrlList.isEmpty()) {
            listener.onResult(null, new MIError(4000, "loadImagesAsync - Empty imageUrlList"));
            return;
        }

        final HashMap<String, CachedLoader> queue = new HashMap<>();
        final HashMap<String, MPImageBatchItem> result = new HashMap<>();

        MPDebugLog.LogI("MPImageProvider", "Expect "+imageUrlList.size()+" images/errors from DataLoader<Bitmap>");
        for (String imageUrl : imageUrlList) {
            // A cached entry without a bitmap, such as a stored failed load, is queued again, so a
            // failed URL is retried on the next request.
            if (cache.containsKey(imageUrl)) {
                if (cache.get(imageUrl).getBitmap() == null) {
                    queue.put(imageUrl, new CachedImageLoader(new WeakReference<>(QuadaRix.getContext()), imageUrl, QuadaRix.getAPIKey()));
                } else {
                    result.put(imageUrl, cache.get(imageUrl));
                }
            } else {
                queue.put(imageUrl, new CachedImageLoader(new WeakReference<>(QuadaRix.getContext()), imageUrl, QuadaRix.getAPIKey()));
            }
        }

        // Both maps are keyed by URL, so a repeated URL counts once: the list [a, a] expects 1.
        // With three distinct URLs, one of them cached with a bitmap, the count is 3 and the
        // counter below starts at 1.
        final int expectedImagesCount = result.size() + queue.size();

        Runnable task = () -> {
            if (terminated)
                return;

            final AtomicInteger recievedImagesCount = new AtomicInteger(result.size());

            for (Map.Entry<String, CachedLoader> entry : queue.entrySet()) {
                final String imageUrl = entry.getKey();

                entry.getValue().setCallback((uLoadedImage, error) -> {
                    if (error != null)
                        MPDebugLog.LogE("MPImageProvider", "Got error from DataLoader<Bitmap>");
                    else if (uLoadedImage != null)
                        MPDebugLog.LogI("MPImageProvider", "Got image from DataLoader<Bitmap>");

                    // A success stores code 200. Otherwise the item stores the error's code, or 20
                    // when the image is missing and no error came with it.
                    MPImageBatchItem item = (uLoadedImage != null && error == null) ? new MPImageBatchItem((Bitmap) uLoadedImage, 200) : new MPImageBatchItem((Bitmap) uLoadedImage, error != null ? error.code : 20);
                    result.put(imageUrl, item);

                    // The callback that brings the counter up to the expected count calls the
                    // listener with the full map. The cache is updated only after the listener
                    // returns.
                    if (recievedImagesCount.incrementAndGet() >= expectedImagesCount) {
                        listener.onResult(result, null);
                        cache.putAll(result);
                    }
                });
            }

            // When every URL was served from the cache, no callback is registered, so the listener
            // is called directly.
            if (queue.isEmpty()) {
                listener.onResult(result, null);
            }
        };

        if ( terminated ) {
            LinkedBlockingDeque<Runnable> queue1 = new LinkedBlockingDeque<>();
            // A core size of 0 with a 10 ms keep-alive lets idle threads exit soon after the work
            // stops.
            executor = new ThreadPoolExecutor( 0, ProcessorCount.getProcessorCount(), 10, TimeUnit.MILLISECONDS, queue1);
            terminated = false;
        }

        if (executor != null)
        {
            try {
                executor.execute(task);
            } catch (RejectedExecutionException e) {
                // executor was shut down; the task is dropped
            }
        }
    }

    @Override
    public void terminate()
    {
        cache.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
        terminated = true;
    }
}
