package com.jaltabex.slidingmenu.demo.data.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most capacity entries and drops the least recently used one when full.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int mCapacity;

    public LruCache(int capacity) {
        super(16, 0.75f, true);
        mCapacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > mCapacity;
    }
}
