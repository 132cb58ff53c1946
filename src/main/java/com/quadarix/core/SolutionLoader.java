/*
 * Loads the solution document through CachedLoader, parsing a stream or a string into an
 * MPSolution whose ID is then set to the loader's cacheDir. The constructor turns off the keyed
 * cache, sets error code 1002 and derives fileName from cacheDir. Setting a callback starts
 * loading that file at once, and onFileLoaded derives fileName from cacheDir again afterwards.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;

final class SolutionLoader extends CachedLoader
{
    SolutionLoader(WeakReference<Context> contextWeakReference, String appKey)
    {
        super(contextWeakReference, appKey, null);
        useKeyedCache = false;

        defaultErrorCode = 1002;
        fileName = CacheKeyBuilder.buildSolutionsUrl(cacheDir);
    }

    @Override
    protected void setCallback(DataCallback callback)
    {
        load(fileName, callback);
    }

    @Override
    protected Object parseInputStream(InputStream in) throws JsonIOException, JsonSyntaxException, IOException
    {
        // Both parse paths use a type token built with this loader; a null result is returned as
        // is, without an ID.
        Type typeToken = new SolutionTypeToken(this).getType();
        MPSolution solution = (MPSolution) MPJsonParser.parse(in, typeToken);

        if (solution != null) {
            solution.setId(cacheDir);
        }

        return solution;
    }

    @Override
    protected void onFileLoaded(String _fileName)
    {
        fileName = CacheKeyBuilder.buildSolutionsUrl(cacheDir);
    }

    @Override
    protected Object parseString(String strData)
            throws IOException, JsonIOException, JsonSyntaxException
    {

        Type typeToken = new SolutionStringTypeToken(this).getType();
        MPSolution solution = (MPSolution) MPJsonParser.parse(strData, typeToken);

        if (solution != null) {
            solution.setId(cacheDir);
        }

        return solution;
    }
}
