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

    /** Host side: marks a mod as loaded. */
    public void add(String modId) {
        loaded.add(modId);
    }

    /** Host side: marks a mod as absent. */
    public void remove(String modId) {
        loaded.remove(modId);
    }

    public int size() {
        return loaded.size();
    }
}
