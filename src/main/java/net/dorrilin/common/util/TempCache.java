package net.dorrilin.common.util;

import android.os.SystemClock;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A small in-memory cache whose entries expire after their own time to live.
 */
public class TempCache<K, V> {
    private final Map<K, V> values = new HashMap<>();
    /**
     * Kept in step with values. An expired entry is removed only when get finds it.
     */
    private final Map<K, Long> expiries = new HashMap<>();

    /**
     * Null when the key is absent or its entry has expired; an expired entry is dropped.
     */
    @Nullable
    public synchronized V get(K key) {
        Long expiry = expiries.get(key);
        if (expiry == null) {
            return null;
        }
        // elapsedRealtime ignores wall-clock changes. Because of >=, a ttl of 0 is already expired
        // on the next get.
        if (SystemClock.elapsedRealtime() >= expiry) {
            values.remove(key);
            expiries.remove(key);
            return null;
        }
        return values.get(key);
    }

    public synchronized void put(K key, V value, long ttlMillis) {
        values.put(key, value);
        // Putting an existing key replaces its value and restarts its time to live.
        expiries.put(key, SystemClock.elapsedRealtime() + ttlMillis);
    }
}
