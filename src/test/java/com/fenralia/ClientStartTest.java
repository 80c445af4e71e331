/*
 * Checks the mod's client side inside a running game host. The first test reads the registries
 * after startup: each of the six mod menus needs a screen factory, exactly four block entity types
 * need renderers, and the pad redraw and tower effects hooks must be FenraLiaClient's lambdas; it
 * then sends one redraw and reads the dirty section it marks. The second test places an energy
 * tower by item use, syncs it to a connected client, uses it with an empty hand and checks that
 * the client opens the tower's menu and screen, then ticks and renders a frame.
 */
package com.fenralia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenralia.client.TowerScreen;
import com.fenralia.client.FenraLiaClient;
import com.fenralia.content.ModBlocks;
import com.fenralia.content.ModMenus;
import com.fenralia.tower.TowerEffectsPayload;
import com.fenralia.tower.TowerMenu;
import com.fenralia.wireless.PadPos;
import com.fenralia.wireless.PadStore;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Host;

/** The client side starts with the mod and opens the mod's screens as the game does. */
class ClientStartTest {

    @Test
    void clientStartRegistersScreensRenderersAndHooks() {
        // Called for its effect before the menu and renderer registries are read; the result is
        // not kept.
        Host.get();
        List<MenuType<?>> menus = List.of(ModMenus.PULL_SETTINGS.get(), ModMenus.RECEIVE_RULES.get(),
                ModMenus.NETWORK_TOOL.get(), ModMenus.PAD_SETTINGS.get(), ModMenus.TOWER.get(), ModMenus.PEDESTAL.get());
        for (MenuType<?> menu : menus) {
            assertTrue(MenuScreens.getScreenFactory(menu).isPresent(), "screen for " + menu);
        }
        // A set comparison, so an extra renderer fails the test as surely as a missing one.
        assertEquals(Set.of(ModBlocks.CABLE_ENTITY.get(), ModBlocks.ENERGY_TOWER_ENTITY.get(),
                ModBlocks.INFERNAL_TOWER_ENTITY.get(), ModBlocks.INFERNAL_PEDESTAL_ENTITY.get()),
                Client.get().blockEntityRenderers().keySet(), "block entity renderers");
        // Both hooks are the client's method references, set by FenraLiaClient.
        assertTrue(PadStore.redraw.getClass().getName().startsWith(FenraLiaClient.class.getName()), "PadStore.redraw");
        assertTrue(TowerEffectsPayload.receiver.getClass().getName().startsWith(FenraLiaClient.class.getName()),
                "TowerEffectsPayload.receiver");
        BlockPos pad = new BlockPos(40, 70, -20);
        // Drains any sections already dirty, so the later call returns only what this redraw
        // marks.
        Minecraft.getInstance().levelRenderer.takeDirtySections();
        PadStore.redraw.accept(Set.of(new PadPos(pad, Direction.UP)));
        // Section coordinates are block coordinates floor-divided by 16: x 40 gives 2, y 70 gives
        // 4, z -20 gives -2.
        assertEquals(Set.of(SectionPos.asLong(2, 4, -2)), Minecraft.getInstance().levelRenderer.takeDirtySections(),
                "redraw marks the pad's section");
    }

    @Test
    void usingAnEnergyTowerOpensItsScreen() {
        Host host = Host.get();
        ServerLevel level = host.server.overworld();
        BlockPos ground = new BlockPos(16, 64, 16);
        level.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        ServerPlayer player = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "opener"));
        level.addNewPlayer(player);
        LocalPlayer local = Client.get().connect(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.ENERGY_TOWER.get()));
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground.above()), Direction.UP, ground, false)));
        // The tick sends the placed block to the client; assertSame holds because both sides share
        // the registered state objects.
        host.server.tickServer();
        BlockPos tower = ground.above();
        assertSame(level.getBlockState(tower), local.level().getBlockState(tower), "the client sees the tower");

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(tower), Direction.NORTH, tower, false);
        // Goes straight to the state's use on the server level, skipping the held-item path.
        InteractionResult result = level.getBlockState(tower).useWithoutItem(level, player, hit);
        assertTrue(result.consumesAction(), "the use is taken");

        // The open-menu packet must have reached the client player, with the same container id as
        // on the server.
        TowerMenu menu = assertInstanceOf(TowerMenu.class, local.containerMenu, "client menu");
        assertEquals(player.containerMenu.containerId, menu.containerId, "same container id");
        TowerScreen screen = assertInstanceOf(TowerScreen.class, Minecraft.getInstance().screen);
        // Matched by simple name because both tower screens share the TowerScreen type.
        assertEquals("EnergyTowerScreen", screen.getClass().getSimpleName(), "the energy tower's screen");
        assertSame(menu, screen.getMenu());
        assertTrue(screen.width > 0 && !screen.children().isEmpty(), "init ran and added widgets");
        host.server.tickServer();
        Client.get().tick();
        // Renders one frame with the mouse at the screen's centre, after a server and a client
        // tick, so drawing runs on the live menu.
        Client.get().renderFrame(screen.width / 2, screen.height / 2, 0.5F);
        Client.get().disconnect();
    }
}
