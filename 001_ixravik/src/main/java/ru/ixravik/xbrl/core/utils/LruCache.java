package ru.ixravik.xbrl.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Простой кеш LRU (least recently used items)
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

    private final int MAX_CAPACITY; // максимальное количество элементов

    public LruCache(int cacheSize) {
        // Access order (true) moves each read entry to the tail, so the eldest entry is the least
        // recently used one.
        super(cacheSize, 0.75f, true);
        this.MAX_CAPACITY = cacheSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > MAX_CAPACITY; // если кол-во элементов > максимальной вместимости - удаляем лишние
    }

}
