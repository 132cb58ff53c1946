/*
 * Process-wide singleton that turns image URLs, resources, drawables and layered marker icons into
 * bitmaps, and gives callers a string key instead of the bitmap itself. Each key maps through
 * keyMap to an LruCacheKey, whose supplier can rebuild the bitmap, while the bitmap sits in a
 * size-bounded memory cache; some paths also write a PNG copy to a disk cache that is opened on an
 * IO thread after construction. Producers run on TaskExecutor workers: they register the key,
 * store the bitmap, then report the key through notifyResult. Consumers later pass that key to
 * getOrDefaultBitmap, getBitmapAsync or loadScaled, and fall back to an error or placeholder icon
 * on a miss. pendingKeys stops repeated network fetches for one key, and reset tears everything
 * down so that getInstance builds a new instance.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.jakewharton.disklrucache.DiskLruCache;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * This class fetches Bitmaps from the server and caches on disk and in-memory.
 */
final class BitmapCache {

    /**
     * errorBitmap is drawn from the first resource and is the fallback in developer mode;
     * placeholderBitmap is drawn from the second and is the fallback otherwise, as well as the
     * result of composing an empty layer stack.
     */
    static final int errorIconResId = R.drawable.misdk_ic_error_24dp;
    static final int defaultMarkerResId = R.drawable.misdk_default_marker;

    /**
     * Capacity and entry sizes are both in units of 1000 bytes; see the constructor.
     */
    private final KeyedLruCache<Bitmap> memoryCache;
    /**
     * Keys whose fetch has started, guarded by their own monitor. A key is removed only when its
     * fetch yields no bitmap, so it stays here after a success.
     */
    private final HashSet<String> pendingKeys;
    private final Bitmap placeholderBitmap;
    private final Bitmap errorBitmap;
    /**
     * Null until the background open in the constructor finishes, and again after reset. Every
     * access holds diskLock and checks for null and closed first.
     */
    private DiskLruCache diskCache;
    /**
     * Side length in pixels of the square shape, drawable and fallback icons, taken from the
     * default icon height in dp.
     */
    private final int iconSize;
    /**
     * Registry of known keys, guarded by its own monitor. Only reset empties it, so an entry
     * outlives eviction of its bitmap from memoryCache.
     */
    private final HashMap<String, LruCacheKey<Bitmap>> keyMap;
    private final Object diskLock;

    /**
     * Pixel size of each bitmap produced by requestSizedIcon, stored by its key and guarded by its
     * own monitor.
     */
    private final HashMap<String, MPIconSize> iconSizes;

    ///////////////////////////////////////////////////////////////////////////////////////
    private static BitmapCache instance = null;

    /**
     * Lazily creates the single instance. Both this and reset are synchronized on the class, so
     * the two cannot interleave.
     */
    public static synchronized BitmapCache getInstance() {

        if (instance == null) {

            instance = new BitmapCache();
        }

        return instance;
    }

    /**
     * Empties the key registry and the memory cache, and deletes the disk cache's files through
     * DiskLruCache.delete. It then drops the instance, so the next getInstance builds a fresh one
     * with a newly opened disk cache. Worker tasks still running keep the old instance through the
     * this they captured.
     */
    static synchronized void reset() {

        if (instance != null) {
            if (instance.memoryCache != null) {

                synchronized (instance.keyMap) {
                    instance.keyMap.clear();
                }
                instance.memoryCache.evictAll();
            }

            synchronized (instance.diskLock) {
                if (instance.diskCache != null && !instance.diskCache.isClosed()) {

                    try {

                        instance.diskCache.delete();
                        instance.diskCache = null;
                    } catch (IOException ex) {

                        ex.printStackTrace();
                    }
                }
            }
        }

        instance = null;
    }
    ///////////////////////////////////////////////////////////////////////////////////////


    private BitmapCache() {

        diskLock = new Object();
        diskCache = null;
        pendingKeys = new HashSet<>(100);
        iconSize = ScreenInfo.dpToPx(IconSizes.defaultIconSize.getHeight());
        iconSizes = new HashMap<>();

        // maxMemory is in bytes, so dividing by 1000 gives roughly kilobytes, and the cache gets
        // an eighth. For a 256,000,000-byte heap: 256,000 / 8 = 32,000 units. The sizer below
        // charges each bitmap its allocation bytes / 1000, in the same unit.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1000);
        int cacheSize = maxMemory / 8;

        memoryCache = new KeyedLruCache<Bitmap>(cacheSize, value -> value.getAllocationByteCount() / 1000);

        keyMap = new HashMap<>();

        int resID = defaultMarkerResId;
        placeholderBitmap = BitmapUtils.loadDrawableBitmap(resID, 0, iconSize, iconSize, true, true);

        resID = errorIconResId;
        errorBitmap = BitmapUtils.loadDrawableBitmap(resID, 0, iconSize, iconSize, true, true);

        // The disk cache is opened off the calling thread. Until this task has taken diskLock and
        // set diskCache, loadFromDisk and saveToDisk silently do nothing.
        TaskExecutor.postIo(() -> {

            synchronized (diskLock) {

                try {

                    // Each entry holds one value (index 0 in reads and writes), and the cache is
                    // limited to 500,000,000 bytes in the bitmaps cache directory.
                    diskCache = DiskLruCache.open(FileStore.getCacheDirectory("bitmaps"), 552, 1, 500000000L);

                } catch (IOException ex) {

                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * computeHash returns an empty key for a null bitmap or a failed MD5 lookup, and composeBitmap
     * uses one when there are no layers. Callers check this before storing anything under the key.
     */
    private boolean isNonEmpty(@NonNull final String key) {

        return !key.isEmpty();
    }

    @Nullable
    private LruCacheKey<Bitmap> lookupKey(final String key) {

        synchronized (keyMap) {
            return keyMap.get(key);
        }
    }

    private void registerKey(@NonNull final String key, @NonNull final LruCacheKey<Bitmap> cacheKey) {

        synchronized (keyMap) {
            keyMap.put(key, cacheKey);
        }
    }

    /**
     * Synchronous lookup in memory only. A key that was never registered, or one for which
     * memoryCache.get returns null, yields the error bitmap in developer mode or the placeholder
     * otherwise. The fallback is paired with the key "default" rather than the requested key.
     */
    @NonNull
    Pair<Bitmap, String> getOrDefaultBitmap(@NonNull final String key) {

        LruCacheKey<Bitmap> cacheKey = lookupKey(key);
        Bitmap bitmap = null;
        if (cacheKey != null) {

            bitmap = (Bitmap) memoryCache.get(cacheKey);
        }

        if (bitmap != null) {

            return new Pair<>(bitmap, key);

        } else {

            if (MPDebugLog.isDeveloperMode()) {

                return new Pair<>(errorBitmap, "default");

            } else {

                return new Pair<>(placeholderBitmap, "default");
            }
        }
    }

    // fitMode holds the fit mode's ordinal plus one, 0 meaning none
    void requestImage(@Nullable final String url, final int width, final int height, final int fitMode, @NonNull final UnpackCallback callback) {

        // Only URLs matching IMAGE_ENDPOINT get size query parameters. Other URLs are fetched
        // unchanged, and for them width and height only drive the resize in fetchImage.
        String processedUrl = url;

        if (processedUrl != null && MPConstants.IMAGE_ENDPOINT.matcher(processedUrl).matches()) {

            // Negative sizes turn the URL into null. This is reported below as a NETWORK_ERROR,
            // and no fetch is started.
            if ((height < 0) || (width < 0)) {

                processedUrl = null;

            } else {

                StringBuilder paramString;
                paramString = new StringBuilder();

                // Starts a query string, or extends an existing one. Example: width 64, height 32
                // and fitMode 1 on a URL without '?' give url?height=32&width=64&fitMode=contain.
                // fitMode 2 gives cover, and 0 or any other value adds no fitMode parameter.
                if (processedUrl.indexOf('?') < 0) {

                    paramString.append(processedUrl);
                    paramString.append("?");
                    paramString.append("height=" + height);
                    paramString.append("&width=" + width);

                    switch (fitMode - 1) {

                        case 0:
                            paramString.append("&fitMode=" + "contain");
                            break;
                        case 1:
                            paramString.append("&fitMode=" + "cover");
                            break;
                    }

                    processedUrl = paramString.toString();

                } else if (processedUrl.indexOf('?') >= 0) {

                    paramString.append(processedUrl);
                    paramString.append("&height=" + height);
                    paramString.append("&width=" + width);

                    switch (fitMode - 1) {

                        case 0:
                            paramString.append("&fitMode=" + "contain");
                            break;
                        case 1:
                            paramString.append("&fitMode=" + "cover");
                            break;
                    }

                    processedUrl = paramString.toString();
                }
            }
        }

        // The key hashes the original URL together with width and height, so fitMode does not
        // affect it. For example, URL "a" with width 10 and height 20 hashes the string "a1020".
        final String key = Integer.toString((url + width + height).hashCode());
        final String processedUrl1 = processedUrl;

        if (processedUrl1 == null) {

            MIError error = new MIError(MIErrorEnum.NETWORK_ERROR, ("Could not fetch image with url: " + url + ", and the given sizes: h:" + height + " w:" + width));
            callback.onUnpacked(null, error);
            return;
        }

        // If a fetch for this key is running or has already succeeded, the caller gets the key at
        // once with no error, and no new fetch is made. The bitmap may not be in memoryCache yet.
        synchronized (pendingKeys) {

            if (pendingKeys.contains(key)) {

                callback.onUnpacked(key, null);
                return;
            }

            pendingKeys.add(key);
        }

        // fetchImage blocks on a latch, so the fetch runs on a worker thread rather than the
        // caller's.
        TaskExecutor.execute(() -> {

            final Bitmap bmp = fetchImage(processedUrl1, width, height);

            // Releasing the key on failure lets a later request retry it.
            if (bmp == null) {
                synchronized (pendingKeys) {
                    pendingKeys.remove(key);
                }
            }

            if (lookupKey(key) != null) {

                notifyResult(key, bmp, callback);
            }

            // The supplier captures the processed URL and the sizes, so the same request can be
            // repeated for this key.
            LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(key, () -> fetchImage(processedUrl1, width, height));

            if (isNonEmpty(key) && bmp != null) {

                registerKey(key, cacheKey);
                memoryCache.put(cacheKey, bmp);
            }

            notifyResult(key, bmp, callback);
        });
    }

    /**
     * Only requestSizedIcon fills iconSizes. Keys from other producers return null, as do keys
     * whose sized fetch has not finished.
     */
    @Nullable
    MPIconSize getIconSize(@NonNull final String key) {

        synchronized (iconSizes) {

            if (iconSizes.containsKey(key)) {

                return iconSizes.get(key);

            } else {

                return null;
            }
        }
    }

    /**
     * Decodes value 0 of the key's entry while holding diskLock. Returns null when the disk cache
     * is not open yet, is closed or was dropped by reset, or has no entry. It also returns null
     * when BitmapFactory cannot decode the data, or when the read throws IOException, which is
     * logged if it has a message.
     */
    private Bitmap loadFromDisk(@NonNull final String key) {

        synchronized (diskLock) {

            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    Bitmap bitmap;
                    if (snapshot != null) {
                        // The snapshot is closed only after decodeStream has finished reading from
                        // it.
                        bitmap = BitmapFactory.decodeStream(new BufferedInputStream(snapshot.getInputStream(0), 1000000));
                        snapshot.close();
                        return bitmap;
                    } else {
                        return null;
                    }
                } catch (IOException ex) {
                    if (ex.getMessage() != null) {
                        MPDebugLog.LogE("y0", ex.getMessage());
                    }
                    return null;
                }
            }
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Composes the given icon layers into one bitmap
    public Pair<Bitmap, String> composeBitmap(@NonNull Deque<MarkerIcon> layers) {

        // The deque is consumed: every layer is popped while drawing, so it is empty on return
        // unless the key was already known. The key comes only from pixel hashes, which are sorted
        // before joining, so the same set of layer bitmaps gives the same key in any order. A
        // known key returns whatever memoryCache.get gives for it, without drawing.
        Bitmap composedBitmap;

        final String hashKey;

        if (layers.isEmpty()) {

            hashKey = "";

        } else {

            List<String> hashItems = new ArrayList(layers.size());

            for (MarkerIcon layer : layers) {

                String hash = computeHash(layer.getBitmap());
                hashItems.add(hash);
            }

            Collections.sort(hashItems);
            StringBuilder builder = new StringBuilder();

            for (String hash : hashItems) {

                builder.append(hash);
            }

            // Example: two layers with pixel hashes h2 and h1 sort to h1, h2, and the key is the
            // lowercase MD5 hex of the string h1h2.
            hashKey = md5Hex(builder.toString().getBytes(StandardCharsets.UTF_8));
        }

        LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(hashKey, () -> loadFromDisk(hashKey));

        if (lookupKey(hashKey) != null) {

            return new Pair<>((Bitmap) memoryCache.get(cacheKey), hashKey);

        } else {

            // The key is registered before drawing, even the empty key used for no layers.
            registerKey(hashKey, cacheKey);

            if (layers.isEmpty()) {

                composedBitmap = placeholderBitmap;

            } else {

                // The canvas takes the largest layer width and height (at least 1), plus 70% of
                // the widest aligned layer's width on both axes. Example: a 40x60 base and a 20x20
                // aligned badge give a canvas of 40 + 14 = 54 by 60 + 14 = 74.
                int maxWidth = 1;
                int maxHeight = 1;

                for (MarkerIcon layer : layers) {

                    int w = layer.getBitmap().getWidth();
                    int h = layer.getBitmap().getHeight();

                    maxWidth = w > maxWidth ? w : maxWidth;
                    maxHeight = h > maxHeight ? h : maxHeight;
                }

                Pair<Integer, Integer> maxSize = new Pair<>(maxWidth, maxHeight);

                Integer maxLateralOffset = maxWidth(layers);

                Integer maxOverlap = 0;

                for (MarkerIcon layer : layers) {

                    if (layer.getAlign() != null) {
                        maxOverlap = Math.max(layer.getBitmap().getWidth(), maxOverlap);
                    }
                }

                int w = maxSize.first + (int) (maxLateralOffset * 0.7);
                int h = maxSize.second + (int) (maxOverlap * 0.7);

                composedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(composedBitmap);
                Paint paint = new Paint();

                // The head of the deque is drawn first and is anchored at the centre: (54 - 40) >>
                // 1 = 7 and (74 - 60) >> 1 = 7 in the example above. drawLayer prefers an
                // alignment, so a head layer that has one ignores this anchor. Each later layer is
                // drawn over the earlier ones.
                MarkerIcon last = layers.pop();

                last.setAnchor(new PointF((canvas.getWidth() - last.getBitmap().getWidth()) >> 1, (canvas.getHeight() - last.getBitmap().getHeight()) >> 1));
                drawLayer(last, canvas, paint);

                while (!layers.isEmpty()) {

                    last = layers.pop();
                    drawLayer(last, canvas, paint);
                }
            }

            // The placeholder for an empty stack is kept in memory only. Composed bitmaps are also
            // written to disk, where the key's supplier reads them back.
            if (isNonEmpty(hashKey)) {
                saveToDisk(cacheKey.getKey(), composedBitmap);
            }
            memoryCache.put(cacheKey, composedBitmap);
        }

        return new Pair<>(composedBitmap, hashKey);
    }

    /**
     * Writes a PNG only when the key has no entry yet, so an existing entry is never replaced.
     * Does nothing while the disk cache is unopened or closed; an IOException is printed and
     * swallowed.
     */
    private void saveToDisk(@NonNull final String key, @NonNull final Bitmap bitmap) {

        synchronized (diskLock) {

            if (diskCache != null && !diskCache.isClosed()) {

                DiskLruCache.Snapshot snapshot = null;

                try {

                    snapshot = diskCache.get(key);

                    if (snapshot == null) {

                        DiskLruCache.Editor editor = diskCache.edit(key);
                        writeBitmap(bitmap, editor);
                    }

                    if (snapshot != null) {
                        snapshot.close();
                    }

                } catch (IOException ex) {

                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect. The editor is committed after
     * the flush, and aborted if writing, committing or closing throws IOException, which does not
     * reach the caller.
     */
    private void writeBitmap(@NonNull final Bitmap bitmap, @NonNull final DiskLruCache.Editor editor) throws IOException {

        try (OutputStream stream = new BufferedOutputStream(editor.newOutputStream(0), 1000000)) {

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            editor.commit();

        } catch (IOException e) {

            editor.abort();
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////

    public boolean hasCached(final String key) {

        // True once the key has been registered, even if memoryCache has since evicted its bitmap,
        // because keyMap is cleared only by reset.
        return lookupKey(key) != null;
    }

    /**
     * A blocking disk read for a registered key; memoryCache is not consulted. When needsDownscale
     * holds, a hit is cut to a quarter on each side: a 2000x1200 bitmap at scale factor 18 with a
     * non-zero fitMode becomes 500x300. Keys kept only in memory, such as shape icons, find
     * nothing here unless the same key was also written to disk. Misses get the error or
     * placeholder bitmap.
     */
    @NonNull
    @WorkerThread
    Bitmap loadScaled(@NonNull final String hashKey, double scaleFactor, final int fitMode) {

        LruCacheKey<Bitmap> mem = lookupKey(hashKey);
        Bitmap disk = null;

        if (mem != null) {

            disk = loadFromDisk(mem.getKey());
        }

        if (disk != null) {

            if (needsDownscale((float) scaleFactor, fitMode, disk.getHeight(), disk.getWidth())) {

                return Bitmap.createScaledBitmap(disk, disk.getWidth() / 4, disk.getHeight() / 4, true);

            } else {

                return disk;
            }
        }

        if (MPDebugLog.isDeveloperMode()) {

            return errorBitmap;

        } else {

            return placeholderBitmap;
        }
    }

    /**
     * The thread check happens before the hop to a worker. A caller on the UI thread gets its
     * result posted back to the UI thread, while any other caller is answered on the worker
     * thread. Only memoryCache is read: a miss gives the error or placeholder bitmap with key
     * "default", and the error argument is always null.
     */
    void getBitmapAsync(@NonNull final String hashKey, @NonNull final OnResultAndDataReadyListener<Pair<Bitmap, String>> listener) {

        final boolean isUiThread = TaskExecutor.isUiThread();

        TaskExecutor.execute(() -> {

            LruCacheKey<Bitmap> mem = lookupKey(hashKey);
            Bitmap memoryBm = null;

            if (mem != null) {

                memoryBm = (Bitmap) memoryCache.get(mem);
            }

            final Bitmap bm = memoryBm;

            if (isUiThread) {

                TaskExecutor.postUi(() -> {

                    if (bm != null) {

                        listener.onResult(new Pair<>(bm, hashKey), null);

                    } else {

                        if (MPDebugLog.isDeveloperMode()) {

                            listener.onResult(new Pair<>(errorBitmap, "default"), null);

                        } else {

                            listener.onResult(new Pair<>(placeholderBitmap, "default"), null);
                        }
                    }
                });

            } else {

                if (bm != null) {

                    listener.onResult(new Pair<>(bm, hashKey), null);

                } else {

                    if (MPDebugLog.isDeveloperMode()) {

                        listener.onResult(new Pair<>(errorBitmap, "default"), null);

                    } else {

                        listener.onResult(new Pair<>(placeholderBitmap, "default"), null);
                    }
                }
            }
        });
    }

    /**
     * Renders the resource tinted with color as an iconSize square and keys it by its pixel MD5,
     * keeping it in memory only. The supplier re-renders from the same resource and colour.
     * Identical pixels from different inputs share one key, and a null render reaches the callback
     * as the null-bitmap error.
     */
    void createShapeIcon(int resID, @ColorInt int color, @NonNull final UnpackCallback callback) {

        TaskExecutor.execute(() -> {

            Bitmap bitmap = BitmapUtils.loadDrawableBitmap(resID, color, iconSize, iconSize, true, true);

            final String hashKey = computeHash(bitmap);

            LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(hashKey, () -> BitmapUtils.loadDrawableBitmap(resID, color, iconSize, iconSize, true, true));

            if (isNonEmpty(hashKey)) {

                registerKey(hashKey, cacheKey);
                memoryCache.put(cacheKey, bitmap);
            }

            notifyResult(hashKey, bitmap, callback);
        });
    }

    /**
     * Same flow as createShapeIcon, but the supplier holds the given Drawable and redraws from it.
     */
    void createDrawableIcon(@NonNull final Drawable drawable, @ColorInt int color, @NonNull final UnpackCallback callback) {

        TaskExecutor.execute(() -> {

            Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable, color, iconSize, iconSize, true);

            final String hashKey = computeHash(bitmap);

            LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(hashKey, () -> BitmapUtils.drawableToBitmap(drawable, color, iconSize, iconSize, true));

            if (isNonEmpty(hashKey)) {

                registerKey(hashKey, cacheKey);
                memoryCache.put(cacheKey, bitmap);
            }

            notifyResult(hashKey, bitmap, callback);
        });
    }

    void requestSizedIcon(@NonNull final String url, double zoom, @NonNull final UnpackCallback callback, double mapWidth, double mapHeight) {

        String hashKey = Integer.toString((url + zoom + mapWidth + mapHeight).hashCode());

        synchronized (pendingKeys) {

            if (pendingKeys.contains(hashKey)) {

                callback.onUnpacked(hashKey, null);
                return;
            }

            pendingKeys.add(hashKey);
        }

        TaskExecutor.execute(() -> {

            Bitmap bm = fetchIcon(url, zoom, mapWidth, mapHeight);
            // When the fetch yields no bitmap, the callback is not called and a later request
            // fetches again.
            if (bm == null) {
                synchronized (pendingKeys) {
                    pendingKeys.remove(hashKey);
                }
                return;
            }
            // The size is recorded before the registration check, so getIconSize answers once the
            // fetch is done, even when the key was already registered.
            synchronized (iconSizes) {
                iconSizes.put(hashKey, new MPIconSize(bm.getWidth(), bm.getHeight()));
            }

            // A key already in keyMap keeps its existing entry and is not written to disk again.
            if (lookupKey(hashKey) == null) {

                LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(hashKey, () -> loadFromDisk(hashKey));

                if (isNonEmpty(hashKey)) {

                    registerKey(hashKey, cacheKey);
                    saveToDisk(cacheKey.getKey(), bm);
                }
            }

            notifyResult(hashKey, bm, callback);
        });
    }

    /**
     * Turns the provider's asynchronous callback into a blocking call: the caller waits on the
     * latch until the callback counts it down, and the one-element array carries the bitmap out of
     * the lambda. A null value yields null and the error is not used. An interrupt restores the
     * thread's interrupt flag and returns null.
     */
    private Bitmap fetchImage(String imageUrl, int width, int height) {

        CountDownLatch latch = new CountDownLatch(1);
        final Bitmap bitmaps[] = new Bitmap[1];

        QuadaRix.getImageProvider().loadImageAsync(imageUrl, (value, error) -> {

            if (value != null) {

                // Resize loaded image to the given width/height unless width or height values are given is 0
                if ((width != 0) && (height != 0) && ((value.getWidth() != width) || (value.getHeight() != height))) {

                    // Example: a 256x256 image requested at 64x64 is scaled to 64x64, while a
                    // request with width 0 returns it at 256x256.
                    bitmaps[0] = Bitmap.createScaledBitmap(value, width, height, true);

                } else {

                    bitmaps[0] = value;
                }

            } else {
                latch.countDown();
                return;
            }

            latch.countDown();
        });

        try {

            latch.await();

        } catch (InterruptedException ex) {

            Thread.currentThread().interrupt();
            return null;
        }

        return bitmaps[0];
    }

    /**
     * Blocks in the same way as fetchImage, waiting for the callback set on a CachedImageLoader
     * that is built from the application context, the URL and the API key.
     */
    private Bitmap fetchIcon(String imageUrl, double zoom, double mapWidth, double mapHeight) {

        CountDownLatch latch = new CountDownLatch(1);
        final Bitmap bitmaps[] = new Bitmap[1];

        CachedImageLoader loader = new CachedImageLoader(new WeakReference<>(QuadaRix.getApplicationContext()), imageUrl, QuadaRix.getAPIKey());

        DataCallback<Bitmap> bitmapCallback = (bitmap, error) -> {

            if (bitmap != null) {

                int bmWidth = bitmap.getWidth();
                int bmHeight = bitmap.getHeight();

                // Zoom divided by the bitmap's width-to-height ratio. For a 400x100 bitmap at zoom
                // 2 this is 2 / 4 = 0.5.
                double scaleRatio = zoom / ((double) bitmap.getWidth() / (double) bitmap.getHeight());

                double metersPerIcon = 0.014;

                // The target box is the map size divided by 0.014, so a map of 2.8 by 1.4 gives a
                // box 200 wide and 100 high.
                double wallIconHeight_m = mapHeight / metersPerIcon;
                double wallIconWidth_m = mapWidth / metersPerIcon;

                double rH = bmHeight / wallIconHeight_m;
                double rW = bmWidth / wallIconWidth_m;

                int newW = bmWidth;
                int newH = bmHeight;

                // Shrinks the bitmap to fit the box by the larger of the two ratios when that
                // ratio exceeds 1, keeping the aspect ratio, and never enlarges it. Example:
                // 400x100 in a 200x100 box gives rW = 2 and rH = 1, so the width limits it to
                // 200x50.
                if (rH < rW || (rH >= rW && rH <= 1)) {

                    if (rW > 1) {

                        newW = (int) wallIconWidth_m;
                        newH = (int) (bmHeight / rW);
                    }

                } else {

                    if (rH > 1) {

                        newW = (int) (bmWidth / rH);
                        newH = (int) wallIconHeight_m;
                    }
                }

                // apply the zoom scale ratio
                if (scaleRatio > 1) {

                    // Above 1, the width is multiplied by the ratio; below 1, the height is
                    // divided by it. Continuing the example, 0.5 turns 200x50 into 200x100.
                    newW = (int) (newW * scaleRatio);

                    bitmaps[0] = Bitmap.createScaledBitmap(bitmap, newW, newH, true);

                } else if (scaleRatio < 1) {

                    newH = (int) (newH / scaleRatio);

                    bitmaps[0] = Bitmap.createScaledBitmap(bitmap, newW, newH, true);

                } else {

                    // scaleRatio == 1
                    bitmaps[0] = Bitmap.createScaledBitmap(bitmap, newW, newH, true);
                }

                latch.countDown();
            } else {
                latch.countDown();
            }
        };

        loader.setCallback(bitmapCallback);

        try {

            latch.await();

        } catch (InterruptedException ex) {

            Thread.currentThread().interrupt();
            return null;
        }

        return bitmaps[0];
    }

    /**
     * Like createShapeIcon, but rendered at the given width and height instead of iconSize.
     */
    void createRectIcon(int resID, @ColorInt int color, int width, int height, @NonNull final UnpackCallback callback) {

        TaskExecutor.execute(() -> {

            Bitmap bitmap = BitmapUtils.loadDrawableBitmap(resID, color, width, height, true, false);

            final String hashKey = computeHash(bitmap);

            LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(hashKey, () -> BitmapUtils.loadDrawableBitmap(resID, color, width, height, true, false));

            if (isNonEmpty(hashKey)) {

                registerKey(hashKey, cacheKey);
                memoryCache.put(cacheKey, bitmap);
            }

            notifyResult(hashKey, bitmap, callback);
        });
    }

    void createDrawableRectIcon(@NonNull final Drawable drawable, @ColorInt int color, int width, int height, @NonNull final UnpackCallback callback) {

        TaskExecutor.execute(() -> {

            // mutate() keeps state changes made to this drawable from reaching other drawables
            // that share its constant state. The supplier reuses the same mutated instance.
            final Drawable dr = drawable.mutate();

            Bitmap bitmap = BitmapUtils.drawableToBitmap(dr, color, width, height, false);

            final String hashKey = computeHash(bitmap);

            LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(hashKey, () -> BitmapUtils.drawableToBitmap(dr, color, width, height, false));

            if (isNonEmpty(hashKey)) {

                registerKey(hashKey, cacheKey);
                memoryCache.put(cacheKey, bitmap);
            }

            notifyResult(hashKey, bitmap, callback);
        });
    }

    /**
     * Stores the caller's bitmap under its pixel MD5 both on disk and in memory, so the
     * disk-backed supplier can reload it.
     */
    void cacheBitmap(@NonNull final Bitmap bitmap, @NonNull final UnpackCallback callback) {

        TaskExecutor.execute(() -> {

            final String hashKey = computeHash(bitmap);

            LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(hashKey, () -> loadFromDisk(hashKey));

            if (isNonEmpty(hashKey)) {

                registerKey(hashKey, cacheKey);
                saveToDisk(cacheKey.getKey(), bitmap);
                memoryCache.put(cacheKey, bitmap);
            }

            notifyResult(hashKey, bitmap, callback);
        });
    }

    /**
     * Stores a scaled copy in the same way as cacheBitmap, so the key describes the scaled pixels
     * rather than the input bitmap's.
     */
    void scaleBitmap(@NonNull final Bitmap bitmap, int width, int height, @NonNull final UnpackCallback callback) {

        TaskExecutor.execute(() -> {

            Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), width, height, false);

            final String hashKey = computeHash(scaledBitmap);

            LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(hashKey, () -> loadFromDisk(hashKey));

            if (isNonEmpty(hashKey)) {

                registerKey(hashKey, cacheKey);
                saveToDisk(cacheKey.getKey(), scaledBitmap);
                memoryCache.put(cacheKey, scaledBitmap);
            }

            notifyResult(hashKey, scaledBitmap, callback);
        });
    }

    /**
     * Gives the callback exactly one answer. A bitmap with a non-empty key reports the key with no
     * error, an empty key reports the MD5 error, and a null bitmap reports the null-bitmap error.
     * A null callback is skipped.
     */
    private void notifyResult(@NonNull final String key, @Nullable final Bitmap bitmap, @Nullable final UnpackCallback callback) {

        if (bitmap != null) {

            if (!key.isEmpty()) {

                if (callback != null) {

                    callback.onUnpacked(key, null);
                }

            } else {

                if (callback != null) {

                    MIError error = new MIError(MIErrorEnum.UNKNOWN_ERROR, "Error computing MD5 hash for bitmap!");
                    callback.onUnpacked(null, error);
                }
            }

        } else {

            if (callback != null) {

                MIError error = new MIError(MIErrorEnum.UNKNOWN_ERROR, "Error! Bitmap was null!");
                callback.onUnpacked(null, error);
            }
        }
    }

    /**
     * Hashes the raw pixel buffer, which is sized by the bitmap's allocation, so equal images
     * share a key however they were produced. A null bitmap gives the empty key.
     */
    @NonNull
    String computeHash(@Nullable final Bitmap bitmap) {

        if (bitmap == null) {
            return "";
        }

        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getAllocationByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] array = buffer.array();

        return md5Hex(array);
    }

    /**
     * Each digest byte becomes two hex digits, and the whole string is then lowercased: byte 0x0A
     * becomes "0A" and then "0a", giving 32 characters for the 16-byte digest. If MD5 is
     * unavailable, the digest and the result are both empty.
     */
    @NonNull
    private String md5Hex(@Nullable final byte[] data) {

        byte[] bytes;
        StringBuilder builder;

        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            bytes = digest.digest();

        } catch (NoSuchAlgorithmException ex) {

            bytes = new byte[0];
        }

        builder = new StringBuilder();

        for (byte b : bytes) {

            builder.append(String.format("%02X", b));
        }

        return builder.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the width of the widest layer with a non-null alignment, or 0 when no layer has one.
     * composeBitmap adds 70% of this to the canvas on both axes.
     */
    Integer maxWidth(final Deque<MarkerIcon> layers) {

        Integer maxLateralOffset = 0;

        for (MarkerIcon layer : layers) {
            if (layer.getAlign() != null) {
                maxLateralOffset = Math.max(layer.getBitmap().getWidth(), maxLateralOffset);
            }
        }

        return maxLateralOffset;
    }

    /**
     * Draws a copy of the layer's bitmap. The position comes from the alignment if the layer has
     * one, otherwise from its anchor, otherwise the top-left corner.
     */
    private void drawLayer(@NonNull final MarkerIcon layer, @NonNull final Canvas canvas, @NonNull final Paint paint) {

        Bitmap copy = Bitmap.createBitmap(layer.getBitmap());

        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();

        float assetWidth = copy.getWidth();
        float assetHeight = copy.getHeight();

        float xStart = 0;
        float yStart = 0;

        if (layer.hasAlign()) {

            MPAlign align = layer.getAlign();

            // Any alignment not listed here leaves the asset at the top-left corner.
            switch (align) {

                // align bottom
                case LEFT_BOTTOM:

                    yStart = canvasHeight - assetHeight;
                    break;

                // center vertical
                case CENTER_LEFT:

                    // Halving both heights centres the asset vertically: a canvas of 74 and an
                    // asset of 20 give y = 37 - 10 = 27, with x left at 0.
                    canvasHeight /= 2;
                    assetHeight /= 2;
                    yStart = canvasHeight - assetHeight;
                    break;

                case RIGHT_TOP:

                    xStart = canvasWidth - assetWidth;
                    break;

                case RIGHT_BOTTOM:

                    xStart = canvasWidth - assetWidth;
                    yStart = canvasHeight - assetHeight;
                    break;

                // center horizontal
                case CENTER_BOTTOM:

                    // With a 54x74 canvas and a 20x20 asset: x = 27 - 10 = 17 and y = 74 - 20 =
                    // 54.
                    canvasWidth /= 2;
                    assetWidth /= 2;
                    xStart = canvasWidth - assetWidth;
                    yStart = canvasHeight - assetHeight;
                    break;

                // center horizontal + center vertical
                case CENTER:

                    // CENTER halves the widths and then runs on into CENTER_RIGHT, so the shared
                    // code yields the horizontal centre instead of the right edge.
                    canvasWidth /= 2;
                    assetWidth /= 2;
                // fall-through

                case CENTER_RIGHT:

                    // Reached directly, CENTER_RIGHT puts the asset on the right edge, centred
                    // vertically.
                    xStart = canvasWidth - assetWidth;
                    canvasHeight /= 2;
                    assetHeight /= 2;
                    yStart = canvasHeight - assetHeight;
                    break;

                // center horizontal + align top
                case CENTER_TOP:

                    canvasWidth /= 2;
                    assetWidth /= 2;
                    xStart = canvasWidth - assetWidth;
                    break;
            }

        } else if (layer.hasAnchor()) {

            // Reached only when the layer has no alignment, as for the centred head layer in
            // composeBitmap.
            xStart = layer.getAnchor().x;
            yStart = layer.getAnchor().y;
        }

        canvas.drawBitmap(copy, xStart, yStart, paint);
    }

    /**
     * True only for zoom below 20, a non-zero fitMode and a side longer than 1000 pixels. For
     * example, 1200x800 at zoom 18 with fitMode 1 qualifies, but the same bitmap at zoom 20, or
     * with fitMode 0, does not.
     */
    static boolean needsDownscale(float zoom, final int fitMode, int height, int width) {

        return zoom < 20 && fitMode != 0 && (height > 1000 || width > 1000);
    }
}
