package com.fenralia.client;

import com.fenralia.cable.SlotSet;
import com.fenralia.client.ui.Ui;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A machine's slots and, where known, the role of each, so that a slot set can be
 * shown by name instead of by number.
 *
 * <p>Roles are known for the vanilla furnace, blast furnace, smoker and brewing
 * stand, looked up by the block's registry id; any other block shows only its
 * slot count.
 */
record MachineSlots(net.minecraft.world.level.block.Block block, int count, List<Role> roles) {
    enum Role {
        INPUT("input", 0xff6fb6ff),
        FUEL("fuel", 0xfff5a442),
        RESULT("result", 0xff6fdc9a),
        BOTTLE("bottle", 0xff9ad8ff),
        INGREDIENT("ingredient", 0xffc792ea),
        BLAZE_POWDER("blaze_powder", 0xfff5a442);

        private final String key;
        private final int color;

        Role(String key, int color) { this.key = key; this.color = color; }

        Component label() {
            // Roles hold ARGB, and the mask drops the alpha byte for the text colour.
            return Ui.text("slot." + key).withColor(color & 0xffffff);
        }
    }

    // Null when the block at pos has no item handler.
    static @Nullable MachineSlots at(Level level, BlockPos pos) {
        // The item handler is looked up with no side.
        IItemHandler inventory = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        return inventory == null ? null
                : of(level.getBlockState(pos).getBlock(), inventory.getSlots());
    }

    static MachineSlots of(ResourceLocation host, int count) {
        return of(BuiltInRegistries.BLOCK.get(host), count);
    }

    static MachineSlots of(Block block, int count) {
        ResourceLocation hostId = BuiltInRegistries.BLOCK.getKey(block);
        return new MachineSlots(block, count, roles(hostId));
    }

    // Slot roles by host block id; empty for machines not listed here.
    private static List<Role> roles(net.minecraft.resources.ResourceLocation host) {
        // Each list is ordered by slot index: furnaces take input, fuel and result in slots 0 to
        // 2, and the brewing stand takes bottles in 0 to 2, the ingredient in 3 and blaze powder
        // in 4.
        return switch (host.toString()) {
            case "minecraft:furnace", "minecraft:blast_furnace", "minecraft:smoker" ->
                    List.of(Role.INPUT, Role.FUEL, Role.RESULT);
            case "minecraft:brewing_stand" ->
                    List.of(Role.BOTTLE, Role.BOTTLE, Role.BOTTLE, Role.INGREDIENT, Role.BLAZE_POWDER);
            default -> List.of();
        };
    }

    Component name() { return block.getName(); }

    /** The selection, named: "any", a warning when no selected slot exists on this
     * machine, the slot count when roles are unknown, or else the selected roles in
     * colour, each named once. */
    Component summary(SlotSet slots) {
        if (slots.any()) return Ui.muted(Ui.text("slots.any"));
        // If the first selected slot is at or past the slot count, no selected slot exists on this
        // machine. This is checked only when the count is known.
        if (count > 0 && slots.next(0) >= count) {
            return Ui.warn(Ui.text("slots.none_here", count));
        }
        if (roles.isEmpty()) {
            return count > 0
                    ? Ui.muted(Ui.text("slots.of", count))
                    : Component.empty();
        }
        MutableComponent line = Component.empty();
        Set<Role> shown = EnumSet.noneOf(Role.class);
        // The walk stops at a negative slot or at the first slot beyond the known roles.
        for (int slot = slots.next(0); slot >= 0 && slot < roles.size(); slot = slots.next(slot + 1)) {
            // EnumSet.add is false for a role already named, so three bottle slots give one
            // "bottle". The separator goes in only from the second role on.
            if (shown.add(roles.get(slot))) {
                if (shown.size() > 1) line.append(Ui.muted(Component.literal(", ")));
                line.append(roles.get(slot).label());
            }
        }
        return line;
    }

    /** The machine's name, then one line per known slot: its number and its role. */
    List<Component> legend() {
        List<Component> lines = new ArrayList<>();
        lines.add(count > 0
                ? Ui.text("slots.machine", name(), count).withStyle(ChatFormatting.GRAY)
                : Ui.muted(name()));
        for (int slot = 0; slot < roles.size(); slot++) {
            // Slots are numbered from 1 for display.
            lines.add(Component.literal("  " + (slot + 1) + "  ").withStyle(ChatFormatting.WHITE)
                    .append(roles.get(slot).label()));
        }
        return lines;
    }

    // Slots without a known role get a neutral colour.
    int color(int slot) {
        // Slots past the known roles, and every slot of an unlisted machine, get the neutral
        // colour.
        return slot < roles.size() ? roles.get(slot).color : Ui.TEXT;
    }
}
