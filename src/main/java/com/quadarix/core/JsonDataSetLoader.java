/*
 * Loads an MPDataSet through CachedLoader, turning JSON from a stream or a string into the data
 * set with MPJsonParser. The cache file name comes from CacheKeyBuilder using the cache directory
 * and suffix. setCallback starts loading that name, and onFileLoaded stores a new suffix and
 * rebuilds the name for later loads.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

class JsonDataSetLoader extends CachedLoader<MPDataSet> {

    JsonDataSetLoader(WeakReference<Context> dataSetCache,
                      String cacheDir, String cacheSuffix) {
        super(dataSetCache, cacheDir, null);
        useKeyedCache = true;
        defaultErrorCode = 11;
        fileName = CacheKeyBuilder.buildDatasetUrl(this.cacheDir, this.cacheSuffix);
    }

    @Override
    protected void setCallback(DataCallback dataCallback) {
        // Registering a callback starts the load at once, using the current file name.
        load(fileName, dataCallback);
    }

    @Override
    protected MPDataSet parseInputStream(InputStream stream) throws IOException, JsonIOException, JsonSyntaxException {
        return MPJsonParser.parse(stream, (new ItemTypeToken(this)).getType());
    }

    @Override
    protected void onFileLoaded(String cacheSuffix) {
        this.cacheSuffix = cacheSuffix;
        this.fileName = CacheKeyBuilder.buildDatasetUrl(cacheDir, cacheSuffix);
    }

    @Override
    protected MPDataSet parseString(String data) throws IOException, JsonIOException, JsonSyntaxException {
        return MPJsonParser.parse(data, (new DataSetTypeToken(this)).getType());
    }
}
