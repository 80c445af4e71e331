package com.fenralia.client;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Where a screen was last left, kept client-side and bounded to the most recently used entries.
 */
final class ScreenMemory {
    private static final int KEPT = 64;

    /**
     * Access-ordered, so recall and remember both mark an entry as recently used and the least
     * recently used one is evicted first.
     */
    private static final Map<Object, Object> PLACES = new LinkedHashMap<Object, Object>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
            // Keeps at most KEPT entries; the 65th insertion drops the eldest.
            return size() > KEPT;
        }
    };

    private ScreenMemory() {}

    static void remember(Object screen, Object place) {
        PLACES.put(screen, place);
    }

    @Nullable
    static <T> T recall(Object screen, Class<T> type) {
        Object place = PLACES.get(screen);
        // A stored place of another type, or none, yields null rather than a cast failure.
        return type.isInstance(place) ? type.cast(place) : null;
    }
}
