/*
 * Loads one venue's derived geometry JSON array through CachedLoader, whether it arrives as a
 * stream or a string. The parsed list is wrapped in a DerivedGeometryIndex tagged with the venue
 * id. The cache file name depends only on the venue id and the cache directory.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Class requesting a JSON-array of derivedgeometry for venue.
 *
 */
class DerivedGeometryRequest extends CachedLoader {

    private final String venueId;

    DerivedGeometryRequest(WeakReference<Context> reference, String venueId, String cacheFolder) {
        // No API key is passed to the base loader for this request.
        super(reference, cacheFolder, null);

        this.venueId = venueId;
        this.useKeyedCache = true;
        this.defaultErrorCode = 1044; // derived geometry loading failed
        this.fileName = CacheKeyBuilder.buildDerivedGeometryUrl(this.venueId, this.cacheDir);
    }

    @Override
    protected void setCallback(DataCallback dataCallback) {
        // Assigning the callback starts loading the venue's file straight away.
        load(this.fileName, dataCallback);
    }

    @Override
    protected Object parseInputStream(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException {
        final List list = MPJsonParser.parse(inputStream, new DerivedGeometryListTypeToken().getType());
        return new DerivedGeometryIndex(list, this.venueId);
    }

    @Override
    protected void onFileLoaded(String cacheSuffix) {
        // The reported suffix is ignored, so the file name comes out the same as in the
        // constructor.
        this.fileName = CacheKeyBuilder.buildDerivedGeometryUrl(this.venueId, this.cacheDir);
    }

    @Override
    protected Object parseString(String jsonString) throws IOException, JsonIOException, JsonSyntaxException {
        final List list = MPJsonParser.parse(jsonString, new DerivedGeometryListParseToken().getType());
        return new DerivedGeometryIndex(list, this.venueId);
    }
}
