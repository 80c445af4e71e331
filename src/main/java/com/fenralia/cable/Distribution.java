package com.fenralia.cable;

import java.util.Locale;

/** How a channel's targets are cycled between pushes. */
public enum Distribution {
    NEAREST,
    ROUND_ROBIN,
    EVEN;

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Looks a mode up by key; the key "priority" maps to {@link #NEAREST}. */
    public static Distribution byKey(String key, Distribution fallback) {
        // "priority" is accepted as another name for NEAREST, so stored values using that key
        // still load.
        if (key.equals("priority")) return NEAREST;
        for (Distribution distribution : values()) if (distribution.key().equals(key)) return distribution;
        return fallback;
    }

    public Distribution next() {
        // Cycles through the modes in declared order and wraps from EVEN back to NEAREST.
        return values()[(ordinal() + 1) % values().length];
    }

    /** Index of the target the next push starts from, out of {@code size} targets, given the current start
     * ({@code start}), the targets walked ({@code walked}) and the targets reached ({@code reached}). */
    public int next(int start, int walked, int reached, int size) {
        // With no targets there is no valid index, so 0 is returned.
        if (size <= 0) return 0;
        return switch (this) {
            // NEAREST starts from the first target again once anything was delivered, and skips
            // past the targets walked otherwise.
            case NEAREST -> reached > 0 ? 0 : Math.floorMod(start + walked, size);
            // ROUND_ROBIN moves past the targets that were reached, e.g. start 3, reached 2, size
            // 4 gives 1.
            case ROUND_ROBIN -> Math.floorMod(start + (reached > 0 ? reached : walked), size);
            // EVEN moves at least one step each time, and exactly one after a full lap, so every
            // target gets a turn to go first.
            case EVEN -> Math.floorMod(start + (walked >= size ? 1 : Math.max(1, walked)), size);
        };
    }
}
