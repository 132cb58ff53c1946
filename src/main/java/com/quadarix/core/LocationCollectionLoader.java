/*
 * Loads locations through CachedLoader and keeps them as a LocationCollection in the memory cache
 * under fileName. A parsed location list is merged into the cached collection with update, so its
 * added, updated and deleted lists show the change since the last load; with no cached collection
 * a new one is built. readFromCache picks how readCachedData decodes the file, and onFileLoaded
 * rebuilds the cache key from the suffix and userRoles.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class LocationCollectionLoader extends CachedLoader {
    boolean readFromCache = false;
    /**
     * One-shot: the next getMemoryValue returns null and resets this flag, so the following parse
     * builds a fresh collection instead of updating the cached one.
     */
    boolean skipCacheRead = false;
    /**
     * Part of the cache key built in onFileLoaded; the constructor builds the first key without
     * roles.
     */
    List<MPUserRole> userRoles = null;

    LocationCollectionLoader(WeakReference contextReference, String apiKey, String fileSuffix) {
        super(contextReference, apiKey, fileSuffix);
        useKeyedCache = true;
        defaultErrorCode = 1015;
        fileName = CacheKeyBuilder.buildLocationsUrl(cacheDir, cacheSuffix, null);
    }

    @Override
    protected void putMemoryValue(Object value) {
        LocationCollection locationCollection = (LocationCollection) value;
        memoryCache.put(fileName, locationCollection);
    }

    @Override
    protected Object parseInputStream(InputStream stream) throws IOException, JsonIOException, JsonSyntaxException {

        List<MPLocation> locationList = MPJsonParser.parse(stream, new LocationListTypeToken().getType());
        LocationCollection locationCollection = getMemoryValue();

        // A null parse result leaves the cached collection as is and returns it, which may itself
        // be null.
        if (locationList != null) {
            if (locationCollection == null) {
                locationCollection = new LocationCollection(locationList);
            } else {
                locationCollection.update(locationList);
            }
        }

        return locationCollection;
    }

    @Override
    protected LocationCollection getMemoryValue() {

        if (skipCacheRead) {
            skipCacheRead = false;
            return null;
        }

        return (LocationCollection) memoryCache.get(fileName);
    }

    @Override
    protected LocationCollection readCachedData() {

        // Either try load list of MPLocation or serialized Object
        String path = getFilePath();
        InputStream inputStream = openStream(path);
        LocationCollection locationCollection = null;
        // With no stream there is no cached data, and null is returned without touching the file.
        if (inputStream == null) {
            return null;
        }

        try {
            if (!readFromCache) {
                // Parse as a plain list of locations
                locationCollection = parseLocationCollection(inputStream);
            } else {
                locationCollection = (LocationCollection) parseStream(inputStream);
            }

            inputStream.close();

            // A file that decodes to null is deleted so it is not read again.
            if (locationCollection == null) {
                FileStore.deleteFile(path, null);
            }

        } catch (IOException | JsonIOException | JsonSyntaxException e) {
            // A parse failure may mean the file is still being written: its length is sampled,
            // then compared again after 10 ms.
            fileLength = FileStore.getFile(path, null).length();

            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                // When the sleep is interrupted, the read is retried at once.
                return readCachedData();
            }

            if (fileLength < FileStore.getFile(path, null).length()) {
                // file is still growing, try again
                return readCachedData();
            } else {
                // file is not growing, drop it
                FileStore.deleteFile(path, null);
                return null;
            }
        }

        return locationCollection;
    }

    protected LocationCollection parseLocationCollection(InputStream stream) throws IOException, JsonIOException, JsonSyntaxException {
        List<MPLocation> locationList = MPJsonParser.parse(stream, new TypeToken<ArrayList<MPLocation>>(){}.getType());
        if (locationList == null) {
            return null;
        }
        return new LocationCollection(locationList);
    }

    @Override
    protected void fetchRemote(String fileName, boolean refreshMemoryCache, boolean refreshFileCache) {
        // Clearing the flag makes readCachedData parse the file as a plain location list.
        readFromCache = false;
        super.fetchRemote(fileName, refreshMemoryCache, refreshFileCache);
    }

    @Override
    protected void setCallback(DataCallback dataCallback) {
        load(fileName, dataCallback);
    }

    @Override
    protected void loadFromCache(String fileName, boolean fetchRemote, boolean keepInMemory) {
        // Setting the flag makes readCachedData decode through parseStream instead.
        readFromCache = true;
        super.loadFromCache(fileName, fetchRemote, keepInMemory);
    }

    @Override
    protected void onFileLoaded(String fileSuffix) {

        this.cacheSuffix = fileSuffix;
        // The key depends on both the suffix and the current userRoles, so different roles map to
        // a different cache entry.
        this.fileName = CacheKeyBuilder.buildLocationsUrl(cacheDir, fileSuffix, userRoles);
    }

    @Override
    protected Object parseString(String data) throws IOException, JsonIOException, JsonSyntaxException {
        // Same merge as parseInputStream, for data already read into a String.
        List<MPLocation> locationList = MPJsonParser.parse(data, new LocationListTypeToken2(this).getType());
        LocationCollection locationCollection = getMemoryValue();

        if (locationList != null) {
            if (locationCollection == null) {
                locationCollection = new LocationCollection(locationList);
            } else {
                locationCollection.update(locationList);
            }
        }

        return locationCollection;
    }
}
