// Stand-in for Minecraft's LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with health and two hands. */
public abstract class LivingEntity extends Entity {
    private float health;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    protected LivingEntity(Level level, float width, float height) {
        super(level, width, height);
        this.health = getMaxHealth();
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        return false;
    }

    /** Takes the damage off the health (server side); dying removes the entity. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // No armor or post-hit immunity here, unlike Minecraft's LivingEntity.
        if (level().isClientSide || isDeadOrDying() || amount <= 0 || isInvulnerableTo(source)) return false;
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        // Removed at once, not after Minecraft's 20-tick death animation.
        remove(RemovalReason.KILLED);
    }

    /** True for a creative player: using items does not use them up. */
    public boolean hasInfiniteMaterials() {
        return false;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offHand;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }
}
