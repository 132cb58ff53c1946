// Stands in for the Mapbox Maps SDK class com.mapbox.maps.Image.
package com.mapbox.maps;

/** A style image: its size in pixels and its premultiplied RGBA bytes. */
public final class Image {
    private final int width;
    private final int height;
    private final byte[] data;

    public Image(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public byte[] getData() { return data; }
}
