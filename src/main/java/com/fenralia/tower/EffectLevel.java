package com.fenralia.tower;

import java.util.Locale;

/** How strongly an effect is shown, from FULL down to OFF. */
public enum EffectLevel {
    FULL, REDUCED, OFF;

    /** Lowercase key for this level. */
    public String key() { return name().toLowerCase(Locale.ROOT); }

    /** This level capped at {@code limit} — never MORE than the limit allows. */
    public EffectLevel atMost(EffectLevel limit) {
        // A higher ordinal is weaker, so e.g. FULL capped at REDUCED gives REDUCED while OFF stays
        // OFF.
        return ordinal() >= limit.ordinal() ? this : limit;
    }

    /** The next level in the cycle (wraps around). */
    public EffectLevel next() { return values()[(ordinal() + 1) % values().length]; }
}
