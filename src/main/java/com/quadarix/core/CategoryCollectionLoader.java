/*
 * Loads the category list through CachedLoader with a keyed cache and parses JSON from a stream or
 * a string into an MPCategoryCollection, or into null when the parse gives null. The cache file
 * name is built from cacheDir and cacheSuffix and rebuilt when a loaded file reports its suffix.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings({"unused"})
class CategoryCollectionLoader extends CachedLoader {

    CategoryCollectionLoader(WeakReference<Context> context, String mApiKey, String mMPSolutionId) {
        super(context, mApiKey, mMPSolutionId);
        useKeyedCache = true;
        defaultErrorCode = 1012;
        fileName = CacheKeyBuilder.buildCategoriesUrl(cacheDir, cacheSuffix);
    }

    @Override
    protected void setCallback(DataCallback callback) {
        // Starts a load of fileName as it stands at call time, so a suffix set earlier by
        // onFileLoaded changes the file read.
        this.load(fileName, callback);
    }

    @Override
    protected Object parseInputStream(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException {
        ArrayList<MPCategory> categories = MPJsonParser.parse(inputStream, new CategoryListToken(this).getType());
        return categories != null ? new MPCategoryCollection(categories) : null;
    }

    @Override
    protected void onFileLoaded(String cacheSuffix) {
        this.cacheSuffix = cacheSuffix;
        fileName = CacheKeyBuilder.buildCategoriesUrl(cacheDir, cacheSuffix);
    }

    @Override
    protected Object parseString(String inputString) throws IOException, JsonIOException, JsonSyntaxException {
        ArrayList<MPCategory> categories = MPJsonParser.parse(inputString, new CategoryListTokenAlt(this).getType());
        return categories != null ? new MPCategoryCollection(categories) : null;
    }

}
