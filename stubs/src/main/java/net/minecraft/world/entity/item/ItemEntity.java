// Stand-in for Minecraft's ItemEntity: only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;

/** A stack lying in the level: it ages, merges with like stacks nearby and expires. */
public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = Short.MAX_VALUE;
    private static final int INFINITE_LIFETIME = Short.MIN_VALUE;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    /**
     * Stays 6000 in this stub; NeoForge sets it in the constructor from the stack's
     * getEntityLifespan.
     */
    public int lifespan = LIFETIME;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level, 0.25F, 0.25F);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    /** Sets the age back so the item lives another full lifetime. */
    public void setExtendedLifetime() {
        age = -LIFETIME;
    }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != INFINITE_LIFETIME) age++;
        if (level().isClientSide) return;
        // Merging is tried only every 40th tick here; Minecraft tries every 2 ticks while the item
        // has moved into another block, and this stub never moves items.
        if (tickCount % 40 == 0 && isMergable()) mergeWithNeighbours();
        if (isRemoved()) return;
        if (age >= lifespan) {
            // NeoForge: handlers may keep the item by setting its age back.
            NeoForge.EVENT_BUS.post(new ItemExpireEvent(this));
            if (age >= lifespan) discard();
        }
    }

    private boolean isMergable() {
        return isAlive() && pickupDelay != INFINITE_PICKUP_DELAY && age != INFINITE_LIFETIME && age < LIFETIME
                && item.getCount() < item.getMaxStackSize();
    }

    private void mergeWithNeighbours() {
        for (ItemEntity other : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(0.5, 0.0, 0.5),
                other -> other != this && other.isMergable())) {
            tryToMerge(other);
            if (isRemoved()) break;
        }
    }

    /** The smaller stack is poured into the larger one; an emptied entity is discarded. */
    private void tryToMerge(ItemEntity other) {
        ItemStack mine = getItem();
        ItemStack theirs = other.getItem();
        if (!ItemStack.isSameItemSameComponents(mine, theirs)) return;
        if (theirs.getCount() < mine.getCount()) merge(this, mine, other, theirs);
        else merge(other, theirs, this, mine);
    }

    private static void merge(ItemEntity into, ItemStack intoStack, ItemEntity from, ItemStack fromStack) {
        int moved = Math.min(intoStack.getMaxStackSize() - intoStack.getCount(), fromStack.getCount());
        if (moved <= 0) return;
        into.setItem(intoStack.copyWithCount(intoStack.getCount() + moved));
        fromStack.shrink(moved);
        from.setItem(fromStack.isEmpty() ? ItemStack.EMPTY : fromStack);
        into.pickupDelay = Math.max(into.pickupDelay, from.pickupDelay);
        into.age = Math.min(into.age, from.age);
        if (fromStack.isEmpty()) from.discard();
    }
}
