package com.fenralia.tower;

import net.minecraft.nbt.CompoundTag;

/** A menu that displays a synced view the server pushes (TowerSyncPayload -> receive). */
public interface ViewMenu {
    /**
     * Called on the client by TowerSyncPayload, only when the open menu with the payload's
     * container id implements this. The menu decides what keys the tag holds.
     */
    void receive(CompoundTag view);
}
