/*
 * Android LruCache whose misses are filled by the key itself: create casts the key to LruCacheKey
 * and calls createValue. sizeOf hands the weighing of each value to the supplied SizeCalculator.
 */
package com.quadarix.core;

import android.util.LruCache;

class KeyedLruCache<T> extends LruCache {

    interface SizeCalculator<T> {
        int sizeOf(T value);
    }

    private final SizeCalculator<T> sizer;

    public KeyedLruCache(int maxSize, SizeCalculator<T> sizer) {
        super(maxSize);
        this.sizer = sizer;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object create(Object key) {
        // Every key passed to get must be an LruCacheKey, or this cast throws ClassCastException.
        LruCacheKey<T> lruCacheKey = (LruCacheKey<T>)key;
        return lruCacheKey.createValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected int sizeOf(Object key, Object value) {
        LruCacheKey<T> lruCacheKey = (LruCacheKey<T>)key;
        return sizer.sizeOf((T)value);
    }
}
