/*
 * Client-only entry point that wires this mod's client code into NeoForge. The constructor
 * registers mod-bus listeners for menu screens, block entity renderers, custom models and a
 * resource reload listener. It registers game-bus listeners for highlights, level rendering,
 * ticks, pad clicks, tag updates and logout cleanup. It also fills two static hooks held by the
 * wireless and tower packages with client methods. Last, it registers NeoForge's generic
 * configuration screen.
 */
package com.fenralia.client;

import com.fenralia.cable.CableSideMenu;
import com.fenralia.content.ModBlocks;
import com.fenralia.content.ModMenus;
import com.fenralia.tower.PedestalMenu;
import com.fenralia.tower.TowerEffectsPayload;
import com.fenralia.tower.TowerMenu;
import com.fenralia.wireless.NetworkToolMenu;
import com.fenralia.wireless.PadStore;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "fenralia", dist = Dist.CLIENT)
public final class FenraLiaClient {
    /**
     * The mod bus carries registration and loading events, and NeoForge.EVENT_BUS carries in-game
     * events. Each listener's event type is taken from its method reference's parameter, so a
     * handler registered on the wrong bus never fires.
     */
    public FenraLiaClient(IEventBus modEventBus, ModContainer container) {
        modEventBus.addListener(FenraLiaClient::registerScreens);
        modEventBus.addListener(FenraLiaClient::registerRenderers);
        modEventBus.addListener(CableModel::registerModels);
        modEventBus.addListener(CableModel::wrap);
        modEventBus.addListener(PadRenderer::registerModels);
        modEventBus.addListener(PadRenderer::onModelsBaked);
        modEventBus.addListener(FenraLiaClient::registerReloadListeners);
        NeoForge.EVENT_BUS.addListener(CableOutline::onHighlight);
        NeoForge.EVENT_BUS.addListener(PadRenderer::addSectionGeometry);
        NeoForge.EVENT_BUS.addListener(PadRenderer::onHighlight);
        NeoForge.EVENT_BUS.addListener(BlockHighlight::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(ContentIcons::onLoggingOut);

        // The pad store calls this hook to ask for a redraw. Because this class loads only on
        // Dist.CLIENT, the hook is set only on a client.
        PadStore.redraw = PadRenderer::redraw;
        NeoForge.EVENT_BUS.addListener(BlockHighlight::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(PadClicks::onInteraction);
        NeoForge.EVENT_BUS.addListener(PadClicks::onClientTick);
        NeoForge.EVENT_BUS.addListener(ContentIcons::onTagsUpdated);
        NeoForge.EVENT_BUS.addListener(CableSideScreen::onTagsUpdated);
        // Tower effect payloads reach client code through this hook, which is set the same way as
        // the pad redraw hook above.
        TowerEffectsPayload.receiver = TowerEffects::receive;
        NeoForge.EVENT_BUS.addListener(TowerEffects::onClientTick);
        NeoForge.EVENT_BUS.addListener(TowerEffects::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(TowerEffects::onRenderLevel);
        // The mods list's config button opens NeoForge's built-in ConfigurationScreen for this
        // container.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    /**
     * Each menu type gets a factory that casts the menu to the type its screen expects. Pull and
     * receive settings share CableSideScreen, and pad settings reuse CableSideMenu with its own
     * screen. A menu registered under a mismatched type would throw ClassCastException when
     * opened.
     */
    private static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.PULL_SETTINGS.get(),
                (menu, inventory, title) -> new CableSideScreen((CableSideMenu) menu, inventory, title));
        event.register(ModMenus.RECEIVE_RULES.get(),
                (menu, inventory, title) -> new CableSideScreen((CableSideMenu) menu, inventory, title));
        event.register(ModMenus.NETWORK_TOOL.get(),
                (menu, inventory, title) -> new NetworkToolScreen((NetworkToolMenu) menu, inventory, title));
        event.register(ModMenus.PAD_SETTINGS.get(),
                (menu, inventory, title) -> new PadScreen((CableSideMenu) menu, inventory, title));
        event.register(ModMenus.TOWER.get(),
                (menu, inventory, title) -> TowerScreen.create((TowerMenu) menu, inventory, title));
        event.register(ModMenus.PEDESTAL.get(),
                (menu, inventory, title) -> new PedestalScreen((PedestalMenu) menu, inventory, title));
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlocks.CABLE_ENTITY.get(), CableRuleRenderer::new);
        // Both tower block entity types share one renderer.
        event.registerBlockEntityRenderer(ModBlocks.ENERGY_TOWER_ENTITY.get(), TowerEffects.Renderer::new);
        event.registerBlockEntityRenderer(ModBlocks.INFERNAL_TOWER_ENTITY.get(), TowerEffects.Renderer::new);
        event.registerBlockEntityRenderer(ModBlocks.INFERNAL_PEDESTAL_ENTITY.get(), PedestalRenderer::new);
    }

    /**
     * Drops the cable screen's catalogs on every resource reload, so the next open rebuilds them.
     */
    private static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast gives the lambda a target type, so its body runs as onResourceManagerReload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            CableSideScreen.forgetCatalogs();
        });
    }
}
