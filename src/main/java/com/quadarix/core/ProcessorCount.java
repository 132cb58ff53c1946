/*
 * Returns the available processor count capped at four, computed once and then cached.
 */
package com.quadarix.core;

final class ProcessorCount {

    private static int cachedCount;

    static int getProcessorCount() {
        if (cachedCount == 0) {
            cachedCount = Math.min(4, Runtime.getRuntime().availableProcessors());
        }
        return cachedCount;
    }

}
