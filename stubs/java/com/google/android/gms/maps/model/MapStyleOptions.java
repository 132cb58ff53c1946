// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.MapStyleOptions.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A map style given as JSON; the stand-in map keeps it and draws nothing with it.
 */
public final class MapStyleOptions {

    final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /**
     * Reads the style JSON from a raw resource.
     *
     * @throws Resources.NotFoundException if the resource is missing or cannot be read
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) throws Resources.NotFoundException {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new MapStyleOptions(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Resources.NotFoundException("Failed to read resource " + resourceId + ": " + e);
        }
    }
}
