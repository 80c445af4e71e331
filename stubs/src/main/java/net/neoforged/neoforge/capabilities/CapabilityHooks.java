// Stand-in for NeoForge's CapabilityHooks: only the members this mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.WorldlyContainerHolder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.fluids.capability.wrappers.CauldronWrapper;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

/** NeoForge's providers for vanilla things; the host calls this while posting RegisterCapabilitiesEvent. */
public final class CapabilityHooks {
    private CapabilityHooks() {
    }

    /** Buckets (filled ones and the empty one, where registered) as fluid containers, and vanilla blocks' handlers. */
    public static void registerVanillaProviders(RegisterCapabilitiesEvent event) {
        List<Item> buckets = new ArrayList<>(FluidBucketWrapper.bucketFluids().keySet());
        Item empty = FluidBucketWrapper.emptyBucket();
        if (empty != Items.AIR) buckets.add(empty);
        if (!buckets.isEmpty()) {
            event.registerItem(Capabilities.FluidHandler.ITEM, (stack, context) -> new FluidBucketWrapper(stack),
                    buckets.toArray(Item[]::new));
        }
        registerVanillaContainers(event);
    }

    /**
     * Vanilla containers as item handlers (a chest joined with its other half as one; furnaces and
     * brewing stands by face, all slots when asked with no face; the composter by face) and
     * cauldrons as fluid handlers.
     */
    private static void registerVanillaContainers(RegisterCapabilitiesEvent event) {
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, blockEntity, side) -> {
            Container container = ChestBlock.getContainer((ChestBlock) state.getBlock(), state, level, pos, true);
            return container == null ? null : new InvWrapper(container);
        }, Blocks.CHEST);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntityType.BARREL, (barrel, side) -> new InvWrapper(barrel));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntityType.FURNACE,
                (furnace, side) -> side == null ? new InvWrapper(furnace) : new SidedInvWrapper(furnace, side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntityType.BREWING_STAND,
                (stand, side) -> side == null ? new InvWrapper(stand) : new SidedInvWrapper(stand, side));
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, blockEntity, side) -> {
            WorldlyContainer container = ((WorldlyContainerHolder) state.getBlock()).getContainer(state, level, pos);
            return side == null ? new InvWrapper(container) : new SidedInvWrapper(container, side);
        }, Blocks.COMPOSTER);
        event.registerBlock(Capabilities.FluidHandler.BLOCK, (level, pos, state, blockEntity, side) -> new CauldronWrapper(level, pos),
                Blocks.CAULDRON, Blocks.WATER_CAULDRON, Blocks.LAVA_CAULDRON);
    }
}
