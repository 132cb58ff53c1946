package com.quadarix.core;

/**
 * Produces a value when asked, e.g. a bitmap loaded on first use.
 */
interface MPFetch<T> {
    /**
     * Each call asks the implementation for the value; when it is produced is up to the
     * implementation.
     */
    T get();
}
