/*
 * Accumulates a call count and total elapsed milliseconds per key in a static thread-safe map,
 * exposed live by getItems; each item also reports its average.
 */
package ru.ixravik.xbrl.core.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

public class Profiler {
    private static ConcurrentHashMap<String, ProfilerItem> items = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, ProfilerItem> getItems() {
        return items;
    }

    public static void add(String key, Date start) {
        Date end = new Date();
        // putIfAbsent guarantees that compute sees a non-null item, and compute updates one key
        // atomically, so concurrent adds are not lost.
        items.putIfAbsent(key, new ProfilerItem());
        items.compute(key, (k, item) -> {
            item.count++;
            item.sum = item.sum + (end.getTime() - start.getTime());
            return item;
        });
    }

    private Profiler() {
    }

    @Data
    public static class ProfilerItem {
        private Long count = 0L;
        private Long sum = 0L;

        @JsonProperty
        public Long avg() {
            if (count == 0) {
                return null;
            }
            // Integer division: a sum of 10 over a count of 3 gives 3.
            return sum / count;
        }
    }
}
