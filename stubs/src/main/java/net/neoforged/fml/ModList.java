// Stand-in for FML's ModList: only the members this mod calls.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

/** The ids of the loaded mods; the host adds the mods it loads. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "neoforge"));

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    private final java.util.Map<String, ModContainer> containers = new java.util.LinkedHashMap<>();

    /** Host side: adds a loaded mod's container (and marks it loaded). */
    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
        loaded.add(container.getModId());
    }

    public java.util.Optional<? extends ModContainer> getModContainerById(String modId) {
        return java.util.Optional.ofNullable(containers.get(modId));
    }
}
