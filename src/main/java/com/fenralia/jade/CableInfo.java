/*
 * Jade provider for cable blocks, working in two halves. On the server, appendServerData writes
 * the upgrade ordinal, and for each of the six sides a disabled flag plus a four-int array per
 * resource the cable type handles. On the client, appendTooltip decodes that tag together with the
 * block state's per-side connection values. It prints the upgrade, groups the sides into pulling,
 * idle and disabled, and then details the side under the crosshair. The two halves must agree on
 * the tag keys and on the array layout given by the index constants.
 */
package com.fenralia.jade;

import com.fenralia.FenraLia;
import com.fenralia.cable.CableBlock;
import com.fenralia.cable.CableBlockEntity;
import com.fenralia.cable.CableSideMenu;
import com.fenralia.cable.CableUpgrade;
import com.fenralia.cable.Resource;
import com.fenralia.cable.ResourceSettings;
import com.fenralia.cable.SideSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Cable details for Jade: the upgrade, the port mode of every side, and the settings
 *  of the side being looked at. */
enum CableInfo implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
    INSTANCE;

    private static final ResourceLocation UID = FenraLia.id("cable");
    /**
     * Index positions in each per-resource int array: interval, amount, filter size, rules size.
     * appendServerData writes them in this order and appendTooltip reads them by these names.
     */
    private static final int INTERVAL = 0, AMOUNT = 1, FILTER = 2, RULES = 3;

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor) {
        // Data is written only when both the block entity and the block are cables. Otherwise no
        // "upgrade" key is written, and the tooltip side returns early.
        if (!(accessor.getBlockEntity() instanceof CableBlockEntity cable) || !(accessor.getBlock() instanceof CableBlock block)) return;
        CableUpgrade upgrade = cable.upgrade();
        // The upgrade is sent as its ordinal, so the client maps it back through
        // CableUpgrade.values().
        data.putInt("upgrade", upgrade.ordinal());
        for (Direction side : Direction.values()) {
            SideSettings sideSettings = cable.side(side);
            CompoundTag sideTag = new CompoundTag();
            sideTag.putBoolean("disabled", sideSettings.disabled());
            // Only the resources of this cable's type get an array, so the tooltip skips any other
            // resource when its array is missing.
            for (Resource resource : block.type().resources()) {
                ResourceSettings settings = sideSettings.of(resource);
                // Interval and amount are worked out for the current upgrade on the server, so the
                // client never needs the tier rules. Filter and rules are sent only as counts.
                sideTag.putIntArray(resource.key(), new int[]{
                        settings.interval(upgrade), settings.amount(upgrade), settings.filter().size(), settings.rules().size()
                });
            }
            // Each side's tag is keyed by its serialized direction name, which is the key
            // appendTooltip looks up.
            data.put(side.getSerializedName(), sideTag);
        }
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        CompoundTag data = accessor.getServerData();
        // A missing "upgrade" key means the server half wrote nothing for this block.
        if (!data.contains("upgrade") || !(accessor.getBlock() instanceof CableBlock block)) return;
        // The ordinal is clamped so that an out-of-range value picks an end tier instead of
        // throwing. For example, with four tiers a value of 7 becomes 3.
        CableUpgrade upgrade = CableUpgrade.values()[Math.clamp(data.getInt("upgrade"), 0, CableUpgrade.values().length - 1)];
        tooltip.add(upgrade == CableUpgrade.NONE
                ? text("no_upgrade").withStyle(ChatFormatting.GRAY)
                : Component.translatable("jade.fenralia.upgrade", upgradeName(upgrade)));

        BlockState state = accessor.getBlockState();
        // The three lists collect translated side names for the summary lines.
        List<Component> pulling = new ArrayList<>(), idle = new ArrayList<>(), disabled = new ArrayList<>();
        for (Direction side : Direction.values()) {
            CableBlock.Connection link = state.getValue(CableBlock.connection(side));
            // Each side falls into at most one group. Disabled wins over the block-state
            // connection, then PULL, then CONNECTED. A connected side joins the idle group only if
            // its neighbour is not this same cable block.
            if (data.getCompound(side.getSerializedName()).getBoolean("disabled")) disabled.add(CableSideMenu.sideName(side));
            else if (link == CableBlock.Connection.PULL) pulling.add(CableSideMenu.sideName(side));
            else if (link == CableBlock.Connection.CONNECTED && !linksCable(accessor, side)) idle.add(CableSideMenu.sideName(side));
        }
        // Each group is printed only if it is non-empty, in the order pulling, idle, disabled.
        addSides(tooltip, "pulling", pulling, ChatFormatting.GOLD);
        addSides(tooltip, "idle", idle, ChatFormatting.GREEN);
        addSides(tooltip, "disabled", disabled, ChatFormatting.RED);

        // Details for the side the player is looking at; sides linked to another cable show none.
        Direction side = CableBlock.targetedSide(accessor.getLevel(), state, accessor.getPosition(),
                ((BlockHitResult) accessor.getHitResult()).getLocation(), accessor.getSide());
        CableBlock.Connection link = state.getValue(CableBlock.connection(side));
        CompoundTag sideTag = data.getCompound(side.getSerializedName());
        if (link == CableBlock.Connection.PULL) {
            tooltip.add(Component.translatable("jade.fenralia.side.pull", CableSideMenu.sideName(side)).withStyle(ChatFormatting.GOLD));
            for (Resource resource : block.type().resources()) {
                int[] values = sideTag.getIntArray(resource.key());
                // An array that is missing or has the wrong length, such as a resource this cable
                // type does not carry, is skipped.
                if (values.length != 4) continue;
                // Energy shows only its amount, while other resources also show interval and
                // filter size.
                tooltip.add(resource == Resource.ENERGY
                        ? Component.translatable("jade.fenralia.pull_energy", Component.translatable(resource.tabKey()), amount(values[AMOUNT], resource))
                        : Component.translatable("jade.fenralia.pull", Component.translatable(resource.tabKey()), values[INTERVAL], amount(values[AMOUNT], resource), values[FILTER]));
            }
        } else if (link == CableBlock.Connection.CONNECTED && !linksCable(accessor, side)) {
            tooltip.add(Component.translatable("jade.fenralia.side.idle", CableSideMenu.sideName(side)).withStyle(ChatFormatting.GREEN));
            // Only filterable resources report what the side accepts.
            for (Resource resource : block.type().resources()) {
                int[] values = sideTag.getIntArray(resource.key());
                // Only filterable resources get a line, and each needs a four-int array.
                if (!resource.filterable() || values.length != 4) continue;
                // A rules count of zero is shown as accepting everything, and a positive count is
                // shown as that number of rules.
                tooltip.add(values[RULES] == 0
                        ? Component.translatable("jade.fenralia.receive_all", Component.translatable(resource.tabKey()))
                        : Component.translatable("jade.fenralia.receive", Component.translatable(resource.tabKey()), values[RULES]));
            }
        }
    }

    /**
     * True only when the neighbour on that side is this exact block. Any other block, even another
     * cable type, counts as not a cable.
     */
    private static boolean linksCable(BlockAccessor accessor, Direction side) {
        return accessor.getLevel().getBlockState(accessor.getPosition().relative(side)).is(accessor.getBlock());
    }

    private static void addSides(ITooltip tooltip, String key, List<Component> sides, ChatFormatting color) {
        // The side names are joined with ", " into a single argument of the "jade.fenralia.<key>"
        // translation.
        if (!sides.isEmpty()) tooltip.add(Component.translatable("jade.fenralia." + key,
                ComponentUtils.formatList(sides, Component.literal(", "))).withStyle(color));
    }

    private static Component upgradeName(CableUpgrade upgrade) {
        // The "no_upgrade" text is passed to displayName as the name to use in that case.
        return upgrade.displayName(text("no_upgrade"));
    }

    private static Component amount(int amount, Resource resource) {
        // The number is shown as a literal followed by a space and the resource's translated unit.
        return Component.literal(amount + " ").append(Component.translatable(resource.unitKey()));
    }

    private static MutableComponent text(String key) {
        return Component.translatable("jade.fenralia." + key);
    }
}
