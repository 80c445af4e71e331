package com.fenralia.client;

import net.minecraft.client.Minecraft;

/**
 * Smooths a progress value sent by the server: between updates the bar advances by the game
 * time elapsed since the current view arrived, divided by the ticks the work takes, wrapping
 * past a full bar.
 */
final class SmoothProgress {
    private int fromView = -1;
    private long viewTick;

    float now(int view, float sent, float ticks) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a tick count or a loaded level there is nothing to extrapolate from, so the sent
        // value is shown directly.
        if (ticks <= 0.0F || minecraft.level == null) return sent;
        if (view != fromView) {
            fromView = view;
            viewTick = minecraft.level.getGameTime();
        }
        // Adds the partial tick so the bar moves every frame, not once per tick; clamped so it
        // never runs backwards.
        float since = Math.max(0.0F, minecraft.level.getGameTime() - viewTick
                + minecraft.getTimer().getGameTimeDeltaPartialTick(false));
        float now = sent + since / ticks;
        // Past a full bar the value wraps, so 1.25 shows as 0.25, matching a new batch starting.
        return now < 1.0F ? now : now % 1.0F;
    }
}
