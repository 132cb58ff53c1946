package com.quadarix.core;

/**
 * An LRU cache key. This class encapsulates a key identifying the cache entry and
 * a generator which is used to generate the cache entry if needed.
 */
class LruCacheKey<T> {

    /**
     * Called lazily by createValue, only when an entry has to be produced.
     */
    public interface CacheGenerator<C> {
        C generate();
    }

    private final String key;
    private final CacheGenerator<T> generator;

    /**
     * Create an LRU cache key with a given generator.
     *
     * @param key       unique ID identifying the cached resource
     * @param generator generator used to create the cached resource on demand
     */
    public LruCacheKey(String key, CacheGenerator<T> generator) {
        this.key = key;
        this.generator = generator;
    }

    /**
     * Create a value that should be placed to the cache with this key.
     *
     * @return the value to cache, or null if there is no generator
     */
    T createValue() {
        // A null generator yields null instead of throwing, so callers must handle a missing
        // value.
        return generator != null ? generator.generate() : null;
    }

    /**
     * Get the ID of the resource stored on the cache with this key.
     *
     * @return ID of the resource stored with this key.
     */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // Equality and hashing use only the key string, so two keys with different generators or
        // type parameters match the same cache entry.
        if (other instanceof LruCacheKey<?>) {
            final LruCacheKey<?> lruCacheKey = (LruCacheKey<?>) other;
            // A null key throws here and in hashCode; keys must be non-null.
            return this.key.equals(lruCacheKey.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

}
