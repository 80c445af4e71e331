/*
 * Item for one tower upgrade tier, whose tooltip lists that tier's figures. These are range,
 * energy rate, collector rate, emitter count with the infernal speed multiplier, lava capacity and
 * pedestal capacity. The figures come from the TowerUpgrade the item was built with, and all but
 * range and emitter count are formatted through Format.number.
 */
package com.fenralia.content.items;

import com.fenralia.client.ui.Format;
import com.fenralia.tower.InfernalTowerBlockEntity;
import com.fenralia.tower.TowerUpgrade;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** One item per tier. The tooltip lists what the tier provides. */
public class TowerUpgradeItem extends Item {
    /**
     * Set once in the constructor and read by the tooltip for every stack of this item.
     */
    private final TowerUpgrade upgrade;

    public TowerUpgradeItem(TowerUpgrade upgrade, Properties properties) {
        super(properties);
        this.upgrade = upgrade;
    }

    public TowerUpgrade upgrade() { return upgrade; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Range is inserted as the raw value, while the rate and capacity lines below go through
        // Format.number.
        tooltip.add(Component.translatable("tooltip.fenralia.tower_upgrade.range", upgrade.range()).withStyle(ChatFormatting.GRAY));
        // Each line is a translation key whose single argument is the formatted figure, so the
        // unit text lives in the language file.
        tooltip.add(Component.translatable("tooltip.fenralia.tower_upgrade.energy", Format.number(upgrade.energyRate())).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.fenralia.tower_upgrade.items", Format.number(upgrade.collectorRate())).withStyle(ChatFormatting.GRAY));
        // Emitter count plus the speed multiplier at full strength.
        tooltip.add(Component.translatable("tooltip.fenralia.tower_upgrade.infernal",
                upgrade.emitters(), Format.multiplier(InfernalTowerBlockEntity.speedAt(upgrade, 1.0F))).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.fenralia.tower_upgrade.lava", Format.number(upgrade.lavaCapacity())).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.fenralia.tower_upgrade.pedestal", Format.number(upgrade.pedestalCapacity())).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.fenralia.tower_upgrade.where").withStyle(ChatFormatting.DARK_GRAY));
    }
}
