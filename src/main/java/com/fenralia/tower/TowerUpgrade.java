package com.fenralia.tower;

import com.fenralia.content.items.TowerUpgradeItem;

import java.util.Locale;

import net.minecraft.world.item.ItemStack;

/** Upgrade tiers; NONE means no upgrade installed.
 *  The per-tier numbers come from {@link TowerConfig}. */
public enum TowerUpgrade {
    NONE, BASIC, ADVANCED, ULTIMATE;

    public static TowerUpgrade of(ItemStack stack) {
        // Any stack whose item is not a TowerUpgradeItem, an empty stack included, counts as NONE.
        return stack.getItem() instanceof TowerUpgradeItem upgrade ? upgrade.upgrade() : NONE;
    }

    public String key() { return name().toLowerCase(Locale.ROOT); }

    /**
     * These getters look up TowerConfig on each call and store nothing in the enum, so NONE needs
     * a config entry too.
     */
    public int range() { return TowerConfig.tier(this).range(); }
    public int energyRate() { return TowerConfig.tier(this).energy(); }
    public int collectorRate() { return TowerConfig.tier(this).items(); }
    public int emitters() { return TowerConfig.tier(this).emitters(); }
    /** Speed percent of this tier. */
    public int speedPercent() { return TowerConfig.tier(this).speedPercent(); }
    /** Lava capacity of this tier. */
    public int lavaCapacity() { return TowerConfig.tier(this).lava(); }
    /** Pedestal capacity of this tier. */
    public int pedestalCapacity() { return TowerConfig.tier(this).pedestal(); }
}
