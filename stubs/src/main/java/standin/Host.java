// Stand-in host: loads the mod as the game does (buses, registries, configs, capabilities, payloads, server).
package standin;

import com.fenralia.FenraLia;

import java.util.List;
import java.util.Map;

import mekanism.common.MekanismStandIn;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.capabilities.CapabilityHooks;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import top.theillusivec4.curios.common.CuriosStandIn;

/**
 * Does what the game does when it loads the mod: builds the mod bus, fills the vanilla
 * registries, loads the Mekanism and Curios stand-ins, constructs {@link FenraLia}, posts the
 * registration events, loads the configs at their defaults and creates a server with the
 * overworld, the nether and the end.
 * The registries are global, so one host serves the whole JVM ({@link #get()}).
 */
public final class Host {

    /** The order the game fills its registries in: blocks before the items and types that name them. */
    private static final List<ResourceKey<? extends Registry<?>>> ORDER = List.of(Registries.BLOCK,
            Registries.FLUID, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.MENU,
            Registries.DATA_COMPONENT_TYPE, Registries.CREATIVE_MODE_TAB, NeoForgeRegistries.Keys.ATTACHMENT_TYPES);

    private static Host instance;

    public final IEventBus modBus;
    public final ModContainer container;
    public final FenraLia mod;
    public final MinecraftServer server;

    private Host() {
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        // Vanilla content registers itself when its classes load, before any mod's.
        Blocks.AIR.getClass();
        Fluids.EMPTY.getClass();
        Items.AIR.getClass();
        BlockEntityType.CHEST.getClass();
        NeoForgeRegistries.ATTACHMENT_TYPES.getClass();
        // Mekanism and Curios load first: the mod's classes ask ModList for them when they load.
        MekanismStandIn.load(modBus);
        CuriosStandIn.load(modBus);
        container = new ModContainer(FenraLia.MOD_ID, modBus);
        mod = new FenraLia(modBus, container);
        // The game sets up client code only on a client. Here client and server share one JVM, so
        // both run.
        Client.construct(modBus, container);
        for (ResourceKey<? extends Registry<?>> key : ORDER) {
            modBus.post(new RegisterEvent(key, BuiltInRegistries.REGISTRY.get(key.location())));
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (!ORDER.contains(registry.key())) {
                modBus.post(new RegisterEvent(registry.key(), registry));
            }
        }
        // No config files exist here, so every value loads at its default.
        for (ModConfig config : container.getConfigs()) {
            config.getSpec().acceptConfig(Map.of());
        }
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        CapabilityHooks.registerVanillaProviders(capabilities);
        modBus.post(capabilities);
        modBus.post(new RegisterPayloadHandlersEvent());
        server = new MinecraftServer(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        Client.start(server);
        // The data files (tags, loot tables, recipes, lang) of the mod and of the game.
        Data.load(server);
        Plugins.start();
    }

    /** The one host of this JVM, started on first use. */
    public static synchronized Host get() {
        if (instance == null) {
            instance = new Host();
        }
        return instance;
    }

    /** Starts the mod and prints what it registered. */
    public static void main(String[] args) {
        Host host = get();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            List<String> ours = registry.keySet().stream()
                    .filter(id -> id.getNamespace().equals(FenraLia.MOD_ID)).map(Object::toString).sorted().toList();
            if (!ours.isEmpty()) {
                System.out.println(registry.key().location() + " (" + ours.size() + "): " + String.join(", ", ours));
            }
        }
        System.out.println("payloads (" + NetworkRegistry.entries().size() + "): " + NetworkRegistry.entries().keySet());
        System.out.println("configs: " + host.container.getConfigs().stream().map(ModConfig::getFileName).toList());
        System.out.println("levels: " + host.server.levelKeys().stream().map(key -> key.location().toString()).toList());
        GameTestRunner.runAll(System.out);
    }
}
