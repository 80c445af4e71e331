package com.fenralia.network;

import net.minecraft.world.entity.player.Player;

/**
 * Rate limit for edit payloads sent from machine screens.
 */
public final class EditBudget {
    /** Edits allowed per player per tick. */
    public static final int PER_TICK = 40;

    private EditBudget() {}

    /** Take one edit from {@code player}'s budget; {@code false} means drop the packet. */
    public static boolean spend(Player player) {
        // A window of 1 tick: the count resets each server tick, so a player gets at most 40 edits
        // per tick across all screens sharing the "edit" key.
        return Throttle.allow(player, "edit", PER_TICK, 1);
    }
}
