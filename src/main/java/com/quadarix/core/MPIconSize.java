/*
 * Immutable width and height pair that Gson reads and writes under the keys "width" and "height".
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class MPIconSize {

    @SerializedName("width")
    private final int width;

    @SerializedName("height")
    private final int height;

    public MPIconSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
