package com.quadarix.core;

/**
 * Convenience class to help guard against mistaken usage of zero based index in one based index entities.
 */
public final class IndexHelper {

    public static int toZeroBased(final int oneBasedIndex) {

        // Zero is not a valid one-based index; it fails with a NullPointerException instead of
        // giving -1. Negative input passes through unchanged.
        if (oneBasedIndex == 0) {
            throw null;
        }

        return oneBasedIndex - 1;
    }


    /**
     * The values are one-based, so each needs toZeroBased before it is used as an array index.
     */
    public static final int[] oneToSix = {1, 2, 3, 4, 5, 6};
}
