// Stand-in for FML's ModContainer: only the members this mod calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

import org.jetbrains.annotations.Nullable;

/** A loaded mod: its id, its bus and the configs it registered. */
public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, @Nullable IEventBus eventBus) {
        // The event bus is ignored in this stub, unlike NeoForge, whose container returns it from
        // getEventBus().
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, String.format("%s-%s.toml", modId, type.extension()));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        for (ModConfig known : configs) {
            if (known.getFileName().equals(fileName)) {
                throw new IllegalStateException("Config file " + fileName + " is registered twice by " + modId);
            }
        }
        configs.add(new ModConfig(type, spec, modId, fileName));
    }

    private final java.util.Map<Class<?>, Object> extensionPoints = new java.util.HashMap<>();

    /** The mod's metadata (from its mods.toml): here the id, shown as its display name. */
    public net.neoforged.neoforgespi.language.IModInfo getModInfo() {
        return new net.neoforged.neoforgespi.language.IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return modId;
            }
        };
    }

    /** Registers an extension (such as the config screen factory) under its extension point type. */
    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T extends IExtensionPoint> java.util.Optional<T> getCustomExtension(Class<T> point) {
        return java.util.Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }

    /** The configs registered so far, in order. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
