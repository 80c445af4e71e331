package com.fenralia;

import com.fenralia.cable.CableConfig;
import com.fenralia.cable.CableNetwork;
import com.fenralia.content.ModAttachments;
import com.fenralia.content.ModBlocks;
import com.fenralia.content.ModDataComponents;
import com.fenralia.content.ModItems;
import com.fenralia.content.ModMenus;
import com.fenralia.network.ModPayloads;
import com.fenralia.tower.DropOrigin;
import com.fenralia.tower.TowerConfig;
import com.fenralia.wireless.WirelessNetwork;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Entry point: registers content and wires common services onto the NeoForge bus.
 */
@Mod(FenraLia.MOD_ID)
public class FenraLia {

    public static final String MOD_ID = "fenralia";

    /**
     * Resource location in this mod's namespace.
     */
    public static ResourceLocation id(String path) {
        // Both namespace and path must be valid resource-location characters, or the call throws.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    public FenraLia(IEventBus modEventBus, ModContainer modContainer) {
        // Deferred registers are attached to the mod bus before any listener that reads their
        // entries, such as registerCapabilities.
        ModItems.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModMenus.register(modEventBus);
        ModAttachments.register(modEventBus);
        ModDataComponents.register(modEventBus);
        // Runtime tunables: server-side gameplay values and client-side cosmetics.
        modContainer.registerConfig(ModConfig.Type.SERVER, CableConfig.SPEC);
        // The towers' server config gets its own file name because CableConfig already takes the
        // default server config file for this mod; two specs of one type without distinct names
        // would clash.
        modContainer.registerConfig(ModConfig.Type.SERVER, TowerConfig.SERVER_SPEC,
                "fenralia-towers-server.toml");
        modContainer.registerConfig(ModConfig.Type.CLIENT, TowerConfig.CLIENT_SPEC);
        // These two listeners run on the mod bus during startup registration, unlike the gameplay
        // listeners below, which go on the NeoForge game bus.
        modEventBus.addListener(ModPayloads::register);
        modEventBus.addListener(FenraLia::registerCapabilities);
        // Wireless-network lifecycle.
        NeoForge.EVENT_BUS.addListener(WirelessNetwork::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(WirelessNetwork::onChunkUnload);
        NeoForge.EVENT_BUS.addListener(WirelessNetwork::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(WirelessNetwork::onServerStopped);
        // The cable network registry follows the same lifecycle.
        NeoForge.EVENT_BUS.addListener(CableNetwork::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(CableNetwork::onServerStopped);
        // Per-tick and per-player wireless updates.
        NeoForge.EVENT_BUS.addListener(WirelessNetwork::onServerTick);
        NeoForge.EVENT_BUS.addListener(WirelessNetwork::onLoggedIn);
        // A lambda with the event type written out lets one onPlayerChanged method serve dimension
        // changes, logouts and respawns (a respawn makes a new player object, whose worn slots need
        // endpoints of their own); addListener takes the event type from the lambda's parameter.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerChangedDimensionEvent event) -> WirelessNetwork.onPlayerChanged(event));
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent event) -> WirelessNetwork.onPlayerChanged(event));
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerRespawnEvent event) -> WirelessNetwork.onPlayerChanged(event));

        // Drop-origin tracking.
        NeoForge.EVENT_BUS.addListener(DropOrigin::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(DropOrigin::onToss);
        NeoForge.EVENT_BUS.addListener(DropOrigin::onBlockDrops);
        NeoForge.EVENT_BUS.addListener(DropOrigin::onBreak);
        NeoForge.EVENT_BUS.addListener(DropOrigin::onExplosion);
        NeoForge.EVENT_BUS.addListener(DropOrigin::onJoin);
        NeoForge.EVENT_BUS.addListener(DropOrigin::onLeave);
        // Infernal tower lifecycle.
        NeoForge.EVENT_BUS.addListener(com.fenralia.tower.InfernalTowerBlockEntity::onServerStopped);
        // Item expiry is watched by the infernal tower.
        NeoForge.EVENT_BUS.addListener(com.fenralia.tower.InfernalTowerBlockEntity::onItemExpire);
    }

    /**
     * Block-entity capabilities are looked up through the entity at the queried position; the side
     * passed in may be null for a query that names no face.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,
                ModBlocks.CABLE_ENTITY.get(), (cable, side) -> cable.pushedEnergy(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,
                ModBlocks.ENERGY_TOWER_ENTITY.get(), (tower, side) -> tower.energy(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                ModBlocks.COLLECTOR_TOWER_ENTITY.get(), (tower, side) -> tower.port(side));
        // The Infernal Tower exposes its tank and result buffer by block.
        event.registerBlock(Capabilities.FluidHandler.BLOCK,
                (level, pos, state, blockEntity, side) ->
                        com.fenralia.tower.InfernalTowerBlockEntity.tankAt(
                                level, pos, state, blockEntity, side),
                ModBlocks.INFERNAL_TOWER.get());
        // A block may hold both a fluid and an item capability; this second registration on the
        // same block does not replace the tank above.
        event.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, blockEntity, side) ->
                        com.fenralia.tower.InfernalTowerBlockEntity.resultsAt(
                                level, pos, state, blockEntity, side),
                ModBlocks.INFERNAL_TOWER.get());
        // The pedestal's item handler per face comes from port(side).
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                ModBlocks.INFERNAL_PEDESTAL_ENTITY.get(),
                (pedestal, side) -> pedestal.port(side));
    }
}
