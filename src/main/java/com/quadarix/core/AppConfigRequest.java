/*
 * Loads the app configuration through CachedLoader and parses it into an MPAppConfig, from either
 * a stream or a string. The cache file name comes from the cache directory and a suffix. It is
 * rebuilt whenever a load reports a new suffix, so later loads look under the updated key.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Class requesting the QuadaRix appConfig file
 */
class AppConfigRequest extends CachedLoader {

    AppConfigRequest(WeakReference<Context> reference, String cacheFolder, String apiKey) {
        super(reference, cacheFolder, apiKey);

        this.useKeyedCache = true;
        this.defaultErrorCode = 1004; // app config loading failed
        // Uses whatever suffix is current at construction; onFileLoaded recomputes the name after
        // each load.
        this.fileName = CacheKeyBuilder.buildAppConfigUrl(this.cacheDir, this.cacheSuffix);
    }

    @Override
    protected void setCallback(DataCallback dataCallback) {
        // Assigning the callback starts loading the current file name straight away.
        load(this.fileName, dataCallback);
    }

    @Override
    protected Object parseInputStream(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException {
        return (MPAppConfig) MPJsonParser.parse(inputStream, new AppConfigTypeToken().getType());
    }

    @Override
    protected void onFileLoaded(String cacheSuffix) {
        this.cacheSuffix = cacheSuffix;
        this.fileName = CacheKeyBuilder.buildAppConfigUrl(this.cacheDir, this.cacheSuffix);
    }

    @Override
    protected Object parseString(String jsonString) throws IOException, JsonIOException, JsonSyntaxException {
        return (MPAppConfig) MPJsonParser.parse(jsonString, new AppConfigParseToken().getType());
    }
}
