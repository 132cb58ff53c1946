package com.quadarix.core.models;

/**
 * One map tile image; the no-argument form is the empty tile (no size, no data).
 */
public class MPTile {

    private final int width;
    private final int height;
    private final byte[] data;

    /**
     * The empty tile has null data, so callers must check getData before reading it.
     */
    public MPTile() {
        this(0, 0, null);
    }

    public MPTile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public byte[] getData() {
        return data;
    }
}
