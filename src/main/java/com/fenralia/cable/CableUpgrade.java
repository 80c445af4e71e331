/*
 * Defines six upgrade tiers, each carrying a minimum transfer interval and one capacity per
 * resource. The item on a stack decides the tier through of(). Going the other way, item(),
 * color() and displayName() turn a tier back into its registered item and a coloured name.
 * Interval lookups treat energy separately and use ResourceSettings.MIN_INTERVAL for it instead of
 * the tier's own value.
 */
package com.fenralia.cable;

import com.fenralia.content.ModItems;
import com.fenralia.content.items.CableUpgradeItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Cable upgrade tiers with their minimum interval and per-resource capacities. */
public enum CableUpgrade {
    /**
     * Arguments are minInterval, items, fluid, gas and energy, in that order. Each later tier has
     * a minInterval no larger than the one before and a larger value for every capacity, and item
     * capacity doubles per tier.
     */
    NONE(20, 4, 250, 250, 250),
    BASIC(20, 8, 500, 500, 500),
    IMPROVED(10, 16, 750, 1500, 750),
    ADVANCED(10, 32, 5000, 10_000, 5000),
    ELITE(5, 64, 50_000, 50_000, 50_000),
    ULTIMATE(1, 128, 1_000_000, 128_000, 150_000);

    private final int minInterval;
    private final int items;
    private final int fluid;
    private final int gas;
    private final int energy;

    CableUpgrade(int minInterval, int items, int fluid, int gas, int energy) {
        this.minInterval = minInterval;
        this.items = items;
        this.fluid = fluid;
        this.gas = gas;
        this.energy = energy;
    }

    /**
     * The upgrade item itself reports its tier; any other item yields NONE.
     */
    public static CableUpgrade of(ItemStack stack) {
        return stack.getItem() instanceof CableUpgradeItem upgrade ? upgrade.upgrade() : NONE;
    }

    /**
     * NONE has no item, so callers must handle a null result.
     */
    public @Nullable Item item() {
        return switch (this) {
            case NONE -> null;
            case BASIC -> ModItems.BASIC_UPGRADE.get();
            case IMPROVED -> ModItems.IMPROVED_UPGRADE.get();
            case ADVANCED -> ModItems.ADVANCED_UPGRADE.get();
            case ELITE -> ModItems.ELITE_UPGRADE.get();
            case ULTIMATE -> ModItems.ULTIMATE_UPGRADE.get();
        };
    }

    public ChatFormatting color() {
        return switch (this) {
            case NONE -> ChatFormatting.GRAY;
            case BASIC -> ChatFormatting.GREEN;
            case IMPROVED -> ChatFormatting.BLUE;
            case ADVANCED -> ChatFormatting.GOLD;
            case ELITE -> ChatFormatting.LIGHT_PURPLE;
            case ULTIMATE -> ChatFormatting.RED;
        };
    }

    /**
     * The item's description is copied before styling so the shared component is not restyled,
     * while the caller's none component is used only for NONE and is styled in place.
     */
    public MutableComponent displayName(MutableComponent none) {
        Item item = item();
        return (item == null ? none : item.getDescription().copy()).withStyle(color());
    }

    public int minInterval() {
        return minInterval;
    }

    /** Energy may move every tick regardless of tier. */
    public int minInterval(Resource resource) {
        // For example, ULTIMATE fluids give 1, while energy gives ResourceSettings.MIN_INTERVAL on
        // every tier, NONE included.
        return resource == Resource.ENERGY ? ResourceSettings.MIN_INTERVAL : minInterval;
    }

    /**
     * For example, ADVANCED gives 10_000 for gases but 5000 for fluids and energy.
     */
    public int capacity(Resource resource) {
        return switch (resource) {
            case ITEMS -> items;
            case FLUIDS -> fluid;
            case GASES -> gas;
            case ENERGY -> energy;
        };
    }
}
