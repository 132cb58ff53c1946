/*
 * Loads the route layer array through CachedLoader and wraps it in a NetworkConfig. Stream and
 * string inputs parse the same JSON array type, and a null parse yields null rather than an empty
 * config. onFileLoaded rebuilds fileName from the new suffix, so later loads use that cache key.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

class RouteLayerLoader extends CachedLoader {

    RouteLayerLoader(WeakReference contextReference, String resources, String fileSuffix) {
        super(contextReference, resources, fileSuffix);
        useKeyedCache = false;
        defaultErrorCode = 1042;
        fileName = CacheKeyBuilder.buildRouteLayerUrl(this.cacheDir, this.cacheSuffix);
    }

    @Override
    protected void setCallback(DataCallback dataCallback) {
        // Starts a load of the current fileName with the given callback.
        load(fileName, dataCallback);
    }

    @Override
    protected Object parseInputStream(InputStream stream) throws IOException, JsonIOException, JsonSyntaxException {
        RouteLayer[] routeLayers = MPJsonParser.parse(stream, new RouteLayerArrayTypeToken().getType());

        return (routeLayers != null) ? new NetworkConfig(routeLayers) : null;
    }

    @Override
    protected void onFileLoaded(String fileSuffix) {

        this.cacheSuffix = fileSuffix;
        this.fileName = CacheKeyBuilder.buildRouteLayerUrl(cacheDir, fileSuffix);
    }

    @Override
    protected Object parseString(String data) throws IOException, JsonIOException, JsonSyntaxException {
        RouteLayer[] routeLayers = MPJsonParser.parse(data, new RouteLayerArrayTypeToken2().getType());

        return (routeLayers != null) ? new NetworkConfig(routeLayers) : null;
    }
}
