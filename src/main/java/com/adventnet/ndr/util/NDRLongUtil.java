/*
 * getCachedLong boxes the value, stores it if no equal key is present, and returns the map's
 * instance. Equal values therefore always give the same Long object, even across threads.
 */
package com.adventnet.ndr.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands back one shared Long per value, so the ids and thresholds held in memory are not boxed
 * again for every use.
 */
public class NDRLongUtil {

    private static final NDRLongUtil INSTANCE = new NDRLongUtil();

    private final ConcurrentHashMap<Long, Long> cache = new ConcurrentHashMap<>();

    public static NDRLongUtil getInstance() {
        return INSTANCE;
    }

    public Long getCachedLong(long value) {
        Long boxed = value;
        Long cached = cache.putIfAbsent(boxed, boxed);
        // putIfAbsent returns null when this call stored the value, and otherwise returns the
        // instance already held.
        return cached == null ? boxed : cached;
    }
}
