/*
 * Loads user roles through CachedLoader with a keyed cache and parses the JSON, from either a
 * stream or a string, into an MPUserRoleCollection. The cache file name is built from cacheDir and
 * cacheSuffix. onFileLoaded swaps the suffix for the loaded request and rebuilds the name, so
 * later loads use the new file.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Loads the user roles
 */
class UserRoleRequest extends CachedLoader {

    UserRoleRequest(WeakReference solutionId, String input, String modifiers) {
        super(solutionId, input, modifiers);
        // Set request structure
        useKeyedCache = true;
        defaultErrorCode = 1039;
        // This runs after super(...), so cacheDir and cacheSuffix hold whatever the superclass
        // constructor set.
        fileName = CacheKeyBuilder.buildAppUserRolesUrl(cacheDir, cacheSuffix);
    }

    @Override
    protected void setCallback(DataCallback s) {
        load(fileName, s);
    }

    @Override
    protected Object parseInputStream(InputStream is) throws IOException, JsonIOException, JsonSyntaxException {
        UserRoleListTypeToken userRoleListTypeToken = new UserRoleListTypeToken();
        ArrayList<MPUserRole> userRoles = MPJsonParser.parse(is, userRoleListTypeToken.getType());
        return new MPUserRoleCollection(userRoles);
    }

    @Override
    protected void onFileLoaded(String request) {
        // Use the request as suffix and rebuild the file name
        cacheSuffix = request;
        // This must come after the suffix is assigned, because the name is built from it.
        fileName = CacheKeyBuilder.buildAppUserRolesUrl(cacheDir, cacheSuffix);
    }

    @Override
    protected Object parseString(String jsonString) throws IOException, JsonIOException, JsonSyntaxException {
        UserRoleStringListTypeToken userRoleListTypeToken = new UserRoleStringListTypeToken();
        ArrayList<MPUserRole> userRoles = MPJsonParser.parse(jsonString, userRoleListTypeToken.getType());
        return new MPUserRoleCollection(userRoles);
    }
}
