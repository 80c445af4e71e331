// Stand-in for FML's ModConfig: only the members this mod calls.
package net.neoforged.fml.config;

import java.util.Locale;

/** One registered config: its type, spec and file name. */
public final class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final IConfigSpec spec;
    private final String fileName;
    private final String modId;

    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        // The type is ignored in this stub, unlike NeoForge, which returns it from getType().
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public String getModId() {
        return modId;
    }
}
