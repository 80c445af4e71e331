// Stand-in for NeoForge's ItemExpireEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;

/** Posted when an item entity reaches its lifespan. */
public class ItemExpireEvent extends ItemEvent {
    public ItemExpireEvent(ItemEntity entityItem) {
        super(entityItem);
    }
}
