/*
 * Maps tile size code 1, 2 or 3 to 256, 512 or 1024; any other code reaches throw null, which
 * raises a NullPointerException.
 */
package com.quadarix.core;

public final class TileSizes {

    public static int tileSize(int tileSize) {
        int size;
        switch (tileSize) {
            case 1:
                size = 256;
                break;
            case 2:
                size = 512;
                break;
            case 3:
                size = 1024;
                break;
            default:
                throw null;
        }

        return size;
    }
}
