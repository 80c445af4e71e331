/*
 * Checks that once the mod has started in the Host, its Jade and JEI plug-ins have registered the
 * expected providers and handlers, in order, and that the Jade tooltip for a cable beside a chest
 * gives the expected translated lines. The first test reads the plug-ins' registration lists. The
 * second builds a chest and a cable in the overworld and asks Plugins.jade() for the tooltip at a
 * hit on the cable's east arm.
 */
package com.fenralia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenralia.cable.CableBlock;
import com.fenralia.cable.CableBlockEntity;
import com.fenralia.cable.CableSideMenu;
import com.fenralia.client.CableSideScreen;
import com.fenralia.client.PadScreen;
import com.fenralia.content.ModBlocks;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Plugins;

/** The mod's JEI and Jade plug-ins are loaded by their hosts and answer from what they registered. */
class PluginsTest {

    /**
     * Keeps only each entry's key, the class a provider or handler was registered against, in
     * registration order, so the lists can be compared position by position with List.of.
     */
    private static List<Class<?>> classes(List<? extends Map.Entry<? extends Class<?>, ?>> entries) {
        return entries.stream().<Class<?>>map(Map.Entry::getKey).toList();
    }

    /**
     * The cast is unchecked, so a line whose contents are not translatable throws
     * ClassCastException and fails the test.
     */
    private static TranslatableContents translation(Component line) {
        return (TranslatableContents) line.getContents();
    }

    @Test
    void hostsKeepWhatThePluginsRegistered() {
        // Called only to start the host, so the plug-ins have registered before their lists are
        // read.
        Host.get();
        Plugins.Jade jade = Plugins.jade();
        assertEquals(List.of(CableBlockEntity.class, BlockEntity.class), classes(jade.blockDataProviders));
        // The uids are paired with the classes above by position: "fenralia:cable" goes with
        // CableBlockEntity and "fenralia:pad" goes with the general BlockEntity.
        assertEquals(List.of("fenralia:cable", "fenralia:pad"),
                jade.blockDataProviders.stream().map(entry -> entry.getValue().getUid().toString()).toList());
        assertEquals(List.of(CableBlock.class, Block.class), classes(jade.blockComponents));
        assertEquals(List.of("fenralia:cable", "fenralia:pad"),
                jade.blockComponents.stream().map(entry -> entry.getValue().getUid().toString()).toList());

        Plugins.Jei jei = Plugins.jei();
        assertEquals(List.of("fenralia:jei"), jei.uids);
        // Both JEI handler lists are expected in the same order: the cable side screen first, then
        // the pad screen.
        assertEquals(List.of(CableSideScreen.class, PadScreen.class), classes(jei.containerHandlers), "gui handlers");
        assertEquals(List.of(CableSideScreen.class, PadScreen.class), classes(jei.ghostHandlers), "ghost handlers");
    }

    @Test
    void cableNextToChestListsItsLinkedSide() {
        Host host = Host.get();
        ServerLevel level = host.server.overworld();
        BlockPos pos = new BlockPos(40, 70, 40);
        // The chest goes in first so that it is already there when the cable's shape is worked out
        // from its neighbours.
        level.setBlock(pos.east(), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        // Placed as the cable gametests do: set, then worked out from the neighbours' shapes.
        level.setBlock(pos, ModBlocks.ITEM_CABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        // Setting the block again with the state from updateFromNeighbourShapes gives the cable
        // its links to the neighbouring blocks.
        level.setBlock(pos, Block.updateFromNeighbourShapes(level.getBlockState(pos), level, pos), Block.UPDATE_ALL);

        // Looking down at the top of the east arm, toward the chest.
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.8, pos.getY() + 0.625, pos.getZ() + 0.5),
                Direction.UP, pos, false);
        // The tooltip is built for a viewer, so a server player is made in the same level.
        ServerPlayer player = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "viewer"));
        List<Component> lines = Plugins.jade().tooltip(level, player, hit);

        // Four lines are expected, in this order: upgrade, idle sides, targeted side, receive
        // mode.
        assertEquals(List.of("jade.fenralia.no_upgrade", "jade.fenralia.idle", "jade.fenralia.side.idle",
                "jade.fenralia.receive_all"), lines.stream().map(line -> translation(line).getKey()).toList());
        String east = CableSideMenu.sideName(Direction.EAST).getString();
        // Argument 0 of the idle and targeted lines is a side name. Both should read east: the hit
        // at x + 0.8 is east of the block's centre, on the arm that leads to the chest.
        assertEquals(east, ((Component) translation(lines.get(1)).getArgs()[0]).getString(), "idle sides");
        assertEquals(east, ((Component) translation(lines.get(2)).getArgs()[0]).getString(), "targeted side");
    }
}
