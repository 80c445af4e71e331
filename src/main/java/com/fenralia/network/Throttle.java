package com.fenralia.network;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/**
 * Per-player, per-action rate limit for packet floods.
 *
 * <p>Weak-keyed by player, so entries go away with the player objects. The window is
 * {@code times} actions per {@code ticks} game ticks (fixed window).
 */
public final class Throttle {
    /**
     * WeakHashMap is not thread-safe; calls must stay on the server thread.
     */
    private static final Map<Player, Map<String, long[]>> WINDOWS = new WeakHashMap<>();

    private Throttle() {}

    /**
     * Whether one more {@code what} action is allowed for this player right now. Every
     * call spends from the budget, so check once and keep the result.
     */
    public static boolean allow(Player player, String what, int times, int ticks) {
        MinecraftServer server = player.getServer();
        // Without a server every call sees tick 0, so the window never rolls over after the first
        // and the count only keeps growing.
        long now = server == null ? 0L : server.getTickCount();
        long[] window = WINDOWS
                .computeIfAbsent(player, p -> new HashMap<>())
                .computeIfAbsent(what, k -> new long[] {Long.MIN_VALUE / 2, 0L});
        if (now - window[0] >= ticks) {
            window[0] = now;
            window[1] = 0;
        }
        // Denied calls still count, so a flood stays blocked until the window ends; with times 40
        // the 41st call in a window returns false.
        return ++window[1] <= times;
    }
}
