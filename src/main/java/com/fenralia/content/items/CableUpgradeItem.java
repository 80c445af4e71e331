/*
 * Item for one cable upgrade tier, whose tooltip lists that tier's figures: its minInterval, its
 * capacities for items, fluids and gases on one line, its energy capacity, and a closing hint
 * line.
 */
package com.fenralia.content.items;

import com.fenralia.cable.CableUpgrade;
import com.fenralia.cable.Resource;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Cable booster. One item per {@link CableUpgrade} tier. */
public class CableUpgradeItem extends Item {
    /**
     * Set once in the constructor and shared by every stack of this item, so the tooltip reads no
     * per-stack data.
     */
    private final CableUpgrade upgrade;

    public CableUpgradeItem(CableUpgrade upgrade, Properties properties) {
        super(properties);
        this.upgrade = upgrade;
    }

    public CableUpgrade upgrade() {
        return upgrade;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.fenralia.upgrade.interval", upgrade.minInterval()).withStyle(ChatFormatting.GRAY));
        // The item, fluid and gas capacities are passed as three arguments in that order, and
        // energy gets its own line below.
        tooltip.add(Component.translatable("tooltip.fenralia.upgrade.amounts",
                upgrade.capacity(Resource.ITEMS), upgrade.capacity(Resource.FLUIDS), upgrade.capacity(Resource.GASES)).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.fenralia.upgrade.energy", upgrade.capacity(Resource.ENERGY)).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.fenralia.upgrade.where").withStyle(ChatFormatting.DARK_GRAY));
    }
}
