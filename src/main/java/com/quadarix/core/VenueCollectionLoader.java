/*
 * Loads the venue list through the CachedLoader base, parsing JSON from a stream or a string into
 * an MPVenueCollection. The cache file name is built from the cache directory and suffix, and it
 * is rebuilt when onFileLoaded supplies a new suffix. setCallback starts a load of that file.
 * Parsed collections are merged into the one already held in memory under the loader's cache key.
 */
package com.quadarix.core;

import androidx.annotation.NonNull;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Helper class for loading the MPVenueCollection
 */
class VenueCollectionLoader extends CachedLoader
{
    VenueCollectionLoader(WeakReference parseListener, String cacheTargetDir, String cacheFileSuffix) {
        super(parseListener, cacheTargetDir, cacheFileSuffix);

        // These are cache settings for the base loader; the file name comes from the same
        // directory and suffix passed to the base constructor.
        useKeyedCache = true;
        defaultErrorCode = 1008;
        fileName = CacheKeyBuilder.buildVenuesUrl(cacheTargetDir, cacheFileSuffix);
    }


    @Override
    protected Object parseInputStream(@NonNull final InputStream in) throws IOException, JsonIOException, JsonSyntaxException {

        final ArrayList<MPVenue> list = MPJsonParser.parse(in, new VenueListTypeToken().getType());

        // A null parse result yields null rather than a collection.
        return (list != null) ? new MPVenueCollection(list) : null;
    }


    @Override
    protected void onFileLoaded(@NonNull final String externalCacheLocation) {

        // The given suffix is stored and the file name rebuilt from it, so a later load reads the
        // new language.
        cacheSuffix = externalCacheLocation;
        fileName = CacheKeyBuilder.buildVenuesUrl(cacheDir, cacheSuffix);
    }


    @Override
    protected void setCallback(final DataCallback callback) {

        // Setting a callback starts loading the current file name, with that callback passed to
        // the load.
        load(fileName, callback);
    }


    @Override
    protected Object parseString(@NonNull final String obj) throws IOException, JsonIOException, JsonSyntaxException {

        final ArrayList<MPVenue> list = MPJsonParser.parse(obj, new VenueListStringTypeToken(this).getType());

        return (list != null) ? new MPVenueCollection(list) : null;
    }


    @Override
    @SuppressWarnings("unchecked")
    protected void putMemoryValue(final Object obj) {

        final MPVenueCollection data = (MPVenueCollection) obj;
        boolean putDone = false;
        final String cacheKey = getCacheKey();

        // Merge into an already cached collection, otherwise cache the new one
        final MPVenueCollection vc = (MPVenueCollection) memoryCache.get(cacheKey);
        // The cached instance is merged in place, so holders of it see the merged data and the
        // argument itself is not stored.
        if (vc != null) {
            vc.merge(data);
            putDone = true;
        }

        if (!putDone) {
            memoryCache.put(cacheKey, data);
        }
    }
}
