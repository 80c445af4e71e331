/*
 * Checks that starting the Host registers the mod's content. It counts the entries in the mod's
 * namespace in the block, block entity, item and menu registries and in the network payload
 * registry. It also places an energy tower through its item, as a player would, and checks that
 * energy can be taken in at the tower's rear face only.
 */
package com.fenralia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenralia.content.ModBlocks;
import com.fenralia.tower.EnergyTowerBlockEntity;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The mod starts in the host as in the game: its content is registered and reachable. */
class StartTest {

    /**
     * Counts every id in the registry whose namespace is the mod's id. Content registered by other
     * mods is not counted.
     */
    private static long ours(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(FenraLia.MOD_ID)).count();
    }

    @Test
    void startRegistersTheModsContent() {
        Host.get();
        // These are exact counts, so adding or removing a block, block entity type, item or menu
        // changes the expected numbers.
        assertEquals(8, ours(BuiltInRegistries.BLOCK), "blocks");
        assertEquals(5, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE), "block entity types");
        assertEquals(19, ours(BuiltInRegistries.ITEM), "items");
        // Every block has its block item among the 19.
        assertEquals(8, BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof BlockItem block
                        && BuiltInRegistries.BLOCK.getKey(block.getBlock()).getNamespace().equals(FenraLia.MOD_ID))
                .count(), "block items");
        assertEquals(6, ours(BuiltInRegistries.MENU), "menu types");
        // Payloads are counted from the ids NetworkRegistry keys them by.
        assertEquals(17, NetworkRegistry.entries().keySet().stream()
                .filter(id -> id.getNamespace().equals(FenraLia.MOD_ID)).count(), "payloads");
    }

    @Test
    void placedEnergyTowerTakesEnergyAtItsRear() {
        Host host = Host.get();
        ServerLevel level = host.server.overworld();
        BlockPos ground = new BlockPos(0, 64, 0);
        // The stone gives the item a solid top face to be used on.
        level.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        ServerPlayer player = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "placer"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.ENERGY_TOWER.get()));
        // The hit is on the top face of the ground, so the tower is placed at ground.above()
        // through the item's own placement path, not through setBlock.
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground.above()), Direction.UP, ground, false)));

        BlockPos tower = ground.above();
        EnergyTowerBlockEntity entity = assertInstanceOf(EnergyTowerBlockEntity.class, level.getBlockEntity(tower));
        // The face is taken from entity.rear(), so the test holds whichever way the placed tower
        // turned out to face.
        IEnergyStorage rear = level.getCapability(Capabilities.EnergyStorage.BLOCK, tower, entity.rear());
        assertNotNull(rear, "energy at the rear");
        // With simulate set to false the 100 is really stored. Getting all 100 back shows that
        // both the capacity and the intake allow at least that much.
        assertEquals(100, rear.receiveEnergy(100, false), "energy taken in");
        assertEquals(100, entity.energy().getEnergyStored(), "energy stored");
        // The face opposite the rear exposes no energy capability at all.
        assertNull(level.getCapability(Capabilities.EnergyStorage.BLOCK, tower, entity.rear().getOpposite()),
                "no energy at the front");
    }
}
