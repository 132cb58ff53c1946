/*
 * Loads one data set of type T from a memory map, a cache file, or a remote URL. load() reads the
 * file and memory first, then fetches remotely when online, or otherwise falls back to the file.
 * fetchRemote sends a conditional request and acts on the HTTP status category. It parses and
 * stores new data, reuses the cache on 304 or some errors, retries 5xx responses, or delivers an
 * error. Subclasses supply the parsing, the callback setter and fileName. The callback is only
 * invoked from deliver(), which drops results once the loader is cancelled.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * Loads and caches data of type T, and delivers it to a callback
 */
abstract class CachedLoader<T> {

    /**
     * Values are stored under the key that getMemoryValue and putMemoryValue compute, so in normal
     * use this holds a single entry.
     */
    protected HashMap<String, T> memoryCache = new HashMap<>(1);
    protected WeakReference<Context> contextRef;
    protected String cacheDir;
    protected String cacheSuffix, fileName;
    /**
     * Chooses the memory key. true uses the key from getCacheKey, and false uses cacheDir alone.
     * reset() sets it back to true.
     */
    protected boolean useKeyedCache = true;
    /**
     * The error code delivered when no data can be produced. It is 11 unless a subclass changes
     * it.
     */
    protected int defaultErrorCode = 11;

    /**
     * Counts retries across the recursive fetchRemote calls of one load. It is reset to 0 after a
     * delivery or a cache fallback.
     */
    protected int retryCount = 0;
    /**
     * The file length seen when a cache read failed. It is compared after a short wait to detect a
     * file that is still being written.
     */
    protected long fileLength;
    protected DataCallback<T> callback;
    private boolean cancelled;

    CachedLoader(WeakReference<Context> contextRef, String cacheDir, String cacheSuffix) {
        this.contextRef = contextRef;
        this.cacheDir = cacheDir;
        this.cacheSuffix = cacheSuffix;

    }

    /**
     * Returns null when the file is missing, which readCachedData treats as no cached data.
     */
    protected InputStream openStream(String fileName) {
        if (FileStore.fileExists(fileName, null)) {
            return FileStore.openStream(fileName, null);
        }
        return null;
    }



    protected abstract T parseInputStream(InputStream in) throws IOException, JsonIOException, JsonSyntaxException;
    protected abstract T parseString(String str) throws IOException, JsonIOException, JsonSyntaxException;
    protected abstract void setCallback(DataCallback<T> callback);

    /**
     * hasMemory and hasCache tell the later error handling whether a cache fallback is possible.
     */
    protected void fetchRemote(String url, boolean hasMemory, boolean hasCache){
        synchronized (this) {
            if (cancelled) return;
        }

        final ApiRequest.RequestBuilder requestBuilder = new ApiRequest.RequestBuilder(url);

       // The explicit last-modified value is sent only when the cached file both parses and has a
       // date. The cache file set below can also produce If-Modified-Since in build(), which this
       // explicit value then overrides.
       if(readCachedData() != null && readCachedText() != null){
            requestBuilder.setLastModified( readCachedText() );

        }

        requestBuilder.setCacheFile(CacheKeys.toFileName(fileName), this.cacheDir );

        // This callback runs when the response arrives. Cancellation is checked again because the
        // flag may have changed while the request was in flight.
        UrlClient.loadJson(requestBuilder.build(), (request, json, code, message) -> {
            synchronized (this) {
                if (cancelled) return;
            }

            try {
                T data;
                MIError error;
                // The status is mapped to a category. Per the case labels, 1 is 2xx, 2 is 3xx, 3
                // is 4xx and 4 is 5xx, and anything else becomes error 8000.
                switch (IndexHelper.toZeroBased(HttpStatusMapper.categorize(code))) {
                    default:
                        error = new MIError(8000, code);
                        data = null;
                        break;

                    case 1: // 2xx http codes
                        if (code == 200) {
                            // A body shorter than two characters cannot hold even {} or [], so it
                            // is not parsed. The result is then read back from memory, so a 200
                            // with an empty body and data already in memory delivers that earlier
                            // data without error.
                            data = (json != null && json.length() >= 2) ? parseString(json) : null;
                            if (data != null) {
                                putMemoryValue(data);
                            }
                            data = getMemoryValue();
                            if (data == null) {
                                error = new MIError(20, "v successfully loaded and parsed request, but no data is available");
                            } else {
                                error = null;
                            }
                        } else {
                            error = new MIError(8000, code);
                            data = null;
                        }
                        break;

                    case 2: // 3xx http codes
                        // 304 means the server copy is unchanged, so the cached data is delivered.
                        // Passing fileName as the url keeps loadFromCache from fetching again.
                        if (code == 304) {
                            retryCount = 0;
                            loadFromCache(fileName, hasMemory, hasCache); // delivers the callback
                            return;
                        } else {
                            error = new MIError(8000, code);
                            data = null;
                        }
                        break;

                    case 3: // 4xx http codes
                        if (code == 403) { // No access to this resource, return error and don't attempt to retry or fallback to cache
                            error = new MIError(100, code);
                            data = null;
                        } else {
                            // Other 4xx codes fall back to memory or file when either had a value
                            // at load time. Otherwise error 8002 is delivered.
                            if (hasMemory || hasCache) {
                                retryCount = 0;
                                loadFromCache(fileName, hasMemory, hasCache);
                                return;
                            }
                            error = new MIError(8002, code);
                            data = null;
                        }
                        break;
                    case 4: // 5xx http codes
                        // A 5xx response is retried after half a second. The counter goes up only
                        // after the retry is started and is reset once a result is delivered
                        // or the cache is used.
                        if (retryCount < 5) {
                            MPDebugLog.LogE("v", "Received error: " + code + "\t\t retrying...");
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            fetchRemote(url, hasMemory, hasCache);
                            retryCount++;
                            return;
                        } else {
                            retryCount = 0;
                            // Here only the file flag allows the fallback, whereas the 4xx case
                            // also accepts memory.
                            if (hasCache) {
                                MPDebugLog.LogE("v", "Received error: " + code + "\t\t fallback to cached data.");
                                loadFromCache(fileName, hasMemory, hasCache);
                                return;
                            } else {
                                MPDebugLog.LogE("v", "Received error: " + code + "\t\t And no cached data found!");
                                error = new MIError(8001, code);
                                data = null;
                            }
                        }
                        break;
                }

                // Reached by every case that did not return early. Clearing retryCount afterwards
                // lets the next load start fresh.
                deliver(data, error);
                retryCount=0;
            } catch (IOException | JsonIOException | JsonSyntaxException e) {
                e.printStackTrace();
                // A parse failure fetches again with both cache flags false, so later 4xx or 5xx
                // errors do not fall back to the cache. Once the retries run out an error is delivered.
                if (retryCount < 5) {
                    retryCount++;
                    fetchRemote(url, false, false);
                } else {
                    retryCount = 0;
                    deliver(null, new MIError(defaultErrorCode));
                }
            }

        });
    }

    /**
     * Builds the cache path from fileName. The text after the last '_' is treated as the
     * extension. A processed name ending in "_png" goes under cacheDir/images/, while one ending
     * in "_json" is joined directly under cacheDir. A name with no '_' is tested as a whole.
     */
    protected String getFilePath() {
        String preProcessedFileName = CacheKeys.toFileName(fileName);
        // If an image, create full path, as it has its own subdir.
        String[] fileNameParts = preProcessedFileName.split("_");
        String extension = fileNameParts.length > 0 ? fileNameParts[fileNameParts.length - 1] : "";

        boolean isImage = false;
        switch ( extension.toLowerCase(Locale.ROOT) ) {
            case "jpeg":
            case "jpg":
            case "png":
            case "bmp":
            case "tif":
            case "tiff":
            case "gif":
                isImage = true;
        }
        if (isImage) {
            preProcessedFileName = this.cacheDir + File.separator + "images" + File.separator + preProcessedFileName;
        } else {
            preProcessedFileName = PathJoiner.join(new StringBuilder().append(this.cacheDir), File.separator, preProcessedFileName);
        }
        return preProcessedFileName;
    }

    /**
     * Returns the cache file's modification date as formatted by FileStore, or null when the file
     * does not exist. fetchRemote sends it as the last-modified value.
     */
    protected String readCachedText(){
        if (!cacheExists()) {
            return null;
        }
        return FileStore.formatLastModified( FileStore.getFile(getFilePath(), null) );

    }

    protected boolean cacheExists(){
        return FileStore.fileExists(getFilePath(), null);
    }

    protected synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Parses the file at getFilePath, and deletes it if it parses to null. On a parse error it
     * waits 10 ms and reads again if the file grew meanwhile, treating it as still being written.
     * If the file did not grow, it is deleted and null is returned.
     */
    protected T readCachedData(){
        String key = getFilePath();
        InputStream in = openStream(key);
        T data = null;

        if (in == null) {
            return data;
        }
        try {
            data = parseStream(in);
            in.close();
            if( data == null ){
                FileStore.deleteFile(key, null );
            }
        } catch (IOException | JsonIOException | JsonSyntaxException e) {
            //Check if cache file is in the process of being written.
            fileLength = FileStore.getFile(key, null).length();
            try {
                Thread.sleep(10);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
                // An interrupted wait retries the read at once, without the growth check.
                return readCachedData();
            }
            //If cache file is not yet fully written, re-read file.
            //Else just delete and fail.
            if (fileLength < FileStore.getFile(key, null).length()) {
                // This recursion repeats for as long as the file keeps growing between reads.
                return readCachedData();
            } else {
                FileStore.deleteFile(key, null );
            }
            data = null;
        }

        return data;
    }


    /**
     * For example, cacheDir "venues" and cacheSuffix "en" give the key "venues_en".
     */
    String getCacheKey() {
        return cacheDir + "_" + cacheSuffix;
    }

    /**
     * Clears the callback, the memory map and the recorded file length. cancelled is set to true
     * and back to false inside one synchronized block, so it ends false and the loader can be used
     * again.
     */
    protected synchronized void reset() {
        cancelled = true;
        callback = null;
        useKeyedCache = true;
        fileLength = 0;
        cancelled = false;
        memoryCache.clear();
    }



    /**
     * Delivers the specified data or error to the callback, if one is set.
     */
    protected void deliver(T data, MIError error) {
        // The flag is read under the lock, but the callback runs outside it. Copying the callback
        // into a local means a concurrent reset clearing the field cannot cause a null dereference
        // here.
        boolean cancelled;
        synchronized (this) {
            cancelled = this.cancelled;
        }
        if (cancelled) return;

        DataCallback<T> callback = this.callback;
        if (callback != null) {
            callback.onResult(data, error);
        }
    }
    protected void clearMemory() {
        if (memoryCache != null) {
            memoryCache.clear();
        }
    }

    /**
     * Closes the stream after parsing, so callers need not close it.
     */
    protected T parseStream(InputStream in) throws JsonIOException, JsonSyntaxException, IOException {
        T data = parseInputStream(in);
        in.close();
        return data;
    }

    protected abstract void onFileLoaded(String key);

    /**
     * The file and memory state are read before the network decision, so fetchRemote knows whether
     * a fallback exists. A null contextRef counts as offline.
     */
    protected void load(String url, DataCallback<T> callback) {
        synchronized (this) {
            if (cancelled) return;
        }
        this.callback = callback;
        T data = readCachedData();
        boolean hasFileValue = data != null;
        boolean hasMemoryValue = getMemoryValue() != null;

        boolean online = this.contextRef != null && NetworkUtil.isOnline(this.contextRef.get());

        if (online) {
            fetchRemote(url, hasMemoryValue, hasFileValue); // initiates retry and cache fallback loop
        } else {
            // Offline delivery needs a readable file. A memory value alone is not enough and leads
            // to the default error.
            if (hasFileValue) {
                loadFromCache(url, hasMemoryValue, true );
            } else {
                MPDebugLog.LogE("v", "No offline data available and no connection");
                deliver(null, new MIError(defaultErrorCode));
            }
        }
    }

    protected T getMemoryValue() {
        String key = useKeyedCache ? getCacheKey() : cacheDir;
        return memoryCache.get(key);
    }

    /**
     * Uses the memory value when there is one and reads the file only when memory is empty, then
     * stores the file value in memory.
     */
    protected void loadFromCache(String url, boolean hasMemory, boolean hasCache){
        synchronized (this) {
            if (cancelled) return;
        }

        T data = getMemoryValue();


        // LocationCollection values are always read from the file again, even when a memory value
        // exists.
        if (data == null || data instanceof LocationCollection) {
            data = readCachedData();
            if (data != null) {
                putMemoryValue(data);
            }
        }

        // If called with a url other than fileName while fileName contains "appUserRoleIds", it
        // fetches again using fileName as the URL instead of delivering. Callers that pass
        // fileName itself, such as the 304 path, always reach deliver.
        if(!url.equals(fileName) && fileName.contains("appUserRoleIds")){
            fetchRemote(fileName, hasMemory, hasCache);
        } else {
            // When neither memory nor the file gave data, the default error is delivered.
            deliver(data, data == null ? new MIError(defaultErrorCode) : null);
        }

    }

    protected void putMemoryValue(T data) {
        String key = useKeyedCache ? getCacheKey() : this.cacheDir;
        memoryCache.put(key, data);
    }

}
