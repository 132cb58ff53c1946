/*
 * Loads the building list through CachedLoader and turns JSON from a stream or a string into an
 * MPBuildingCollection. The cache file name comes from cacheDir and cacheSuffix, and is rebuilt
 * whenever a loaded file reports its suffix, so later loads read that suffix's file. Parsed
 * collections are kept in a memory cache under the loader's cache key.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class BuildingCollectionLoader extends CachedLoader {

    BuildingCollectionLoader(WeakReference<Context> context, String mApiKey, String mMPSolutionId) {
        super(context, mApiKey, mMPSolutionId);
        useKeyedCache = true;
        defaultErrorCode = 1010;
        fileName = CacheKeyBuilder.buildBuildingsUrl(cacheDir, cacheSuffix);
    }

    @Override
    protected void putMemoryValue(Object value) {
        MPBuildingCollection buildingCollection = (MPBuildingCollection) value;

        // A collection already cached under this key is updated in place with updateFrom, so
        // anyone holding that object sees the new data; only when none exists is the new
        // collection stored.
        String cacheId = getCacheKey();
        MPBuildingCollection existing = (MPBuildingCollection) memoryCache.get(cacheId);
        boolean found = false;
        if (existing != null) {
            existing.updateFrom(buildingCollection);
            found = true;
        }
        if (!found) {
            memoryCache.put(cacheId, buildingCollection);
        }
    }

    @Override
    protected Object parseInputStream(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException {
        ArrayList<MPBuilding> buildings = MPJsonParser.parse(inputStream, new BuildingListTypeA(this).getType());
        // A null parse result gives null, not an empty collection.
        return buildings != null ? new MPBuildingCollection(buildings) : null;
    }

    @Override
    protected void onFileLoaded(String cacheSuffix) {
        this.cacheSuffix = cacheSuffix;
        fileName = CacheKeyBuilder.buildBuildingsUrl(cacheDir, cacheSuffix);
    }

    @Override
    protected Object parseString(final String inputString) throws IOException, JsonIOException, JsonSyntaxException {
        ArrayList<MPBuilding> buildings = MPJsonParser.parse(inputString, new BuildingListTypeB(this).getType());
        return buildings != null ? new MPBuildingCollection(buildings) : null;
    }

    @Override
    protected void setCallback(DataCallback callback) {
        // Setting the callback starts a load of the current fileName, so the suffix from the last
        // onFileLoaded decides which file is read.
        this.load(fileName, callback);
    }

    @Override
    protected void clearMemory() {
        // Clean unprocessed buildings.
        if (memoryCache != null) {
            // Every cached building is reset, each list walked from its last index down to zero,
            // before the map is emptied.
            for (Map.Entry<String, MPBuildingCollection> entry : ((HashMap<String, MPBuildingCollection>) memoryCache).entrySet()) {
                MPBuildingCollection unProcessedBuildingCollection = entry.getValue();
                int buildingListSize = unProcessedBuildingCollection.buildings.size();
                while(--buildingListSize >= 0) {
                    MPBuilding building = unProcessedBuildingCollection.buildings.get(buildingListSize);
                    building.reset();
                }
            }

            memoryCache.clear();
        }
    }
}
