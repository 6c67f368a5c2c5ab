/*
 * LRU cache that counts entries instead of bytes: every value has size 1, so maxSize is the entry
 * limit. Removal does nothing extra.
 */
package com.nornelix.main.cache;

import android.util.LruCache;

import com.nornelix.main.cache.cacheobjects.Cachable;

public class NormalDataLruCache extends LruCache<String, Cachable> {

    public NormalDataLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Cachable value) {
        return 1;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Cachable oldValue, Cachable newValue) {

    }
}
