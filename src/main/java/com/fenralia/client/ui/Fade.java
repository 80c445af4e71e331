/*
 * Eases a value between 0 and 1 in a straight line toward 1 when update is passed true and toward
 * 0 when passed false, at a rate based on real elapsed milliseconds.
 */
package com.fenralia.client.ui;

import net.minecraft.Util;

/** A value fading between 0 and 1 on wall-clock time. */
public final class Fade {
    private static final float PER_MILLISECOND = 1.0F / 110.0F;
    /**
     * A full fade takes 110 ms; a gap between updates longer than 100 ms counts as 100 ms, so one
     * call moves the value by at most about 0.91.
     */
    private static final long MAX_FRAME = 100L;

    private float value;
    private long last = Util.getMillis();

    public float update(boolean on) {
        long now = Util.getMillis();
        float step = Math.min(now - last, MAX_FRAME) * PER_MILLISECOND;
        last = now;
        value = on ? Math.min(1f, value + step) : Math.max(0f, value - step);
        return value;
    }
}
